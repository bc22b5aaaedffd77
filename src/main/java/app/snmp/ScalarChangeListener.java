/*
 * Sends SET requests on scalars to their registered ValueHandler. In the prepare phase, validate
 * returns an SNMP error code, and any failure becomes the deny reason. After commit, apply is
 * called with the old and new values. Scalars that are not registered, or have no handler, are
 * written normally.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOChangeEvent;
import org.snmp4j.agent.mo.MOChangeListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Variable;

class ScalarChangeListener implements MOChangeListener {
    final SnmpAgentManager owner;
    ScalarChangeListener(SnmpAgentManager owner) { this.owner = owner;}


    @Override
    public void afterMOChange(MOChangeEvent mo) {
        // Unlike the table listeners, the OID is not trimmed before it is used as the registry
        // key.
        String oidString = mo.getOID().toString();
        Variable oldVar = mo.getOldValue();
        Variable newVar = mo.getNewValue();
        Scalar scalar = (Scalar) MibRegistry.getScalars().get(oidString);
        if ((scalar != null) && (scalar instanceof ValueHandler))
            ((ValueHandler)scalar).apply(oldVar, newVar);

    }

    @Override
    public void afterPrepareMOChange(MOChangeEvent mo) {
        String oidString = mo.getOID().toString();
        Variable oldVar = mo.getOldValue();
        Variable newVar = mo.getNewValue();

        Scalar scalar = (Scalar) MibRegistry.getScalars().get(oidString);
        if ((scalar != null) && (scalar instanceof ValueHandler)) {
            // Any error code other than SNMP_ERROR_SUCCESS refuses the SET before commit.
            int errorCode = ((ValueHandler)scalar).validate(oldVar, newVar);
            if (errorCode != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(errorCode);
        }
    }

    @Override
    public void beforePrepareMOChange(MOChangeEvent moChangeEvent) {

    }

    @Override
    public void beforeMOChange(MOChangeEvent moChangeEvent) {

    }
}
