/*
 * Refreshes scalar values on demand. When the agent's lookup resolves a scalar for a read, the
 * registered Scalar is found by the object's OID string. If it is a ReadOnlyHandler, its current
 * value is copied into the MOScalar before the request is answered. Write queries and unregistered
 * scalars leave the stored value untouched.
 */
package app.snmp;

import org.snmp4j.agent.MOQuery;
import org.snmp4j.agent.MOServerLookupEvent;
import org.snmp4j.agent.MOServerLookupListener;
import org.snmp4j.agent.mo.MOScalar;

class ScalarLookupListener implements MOServerLookupListener {
    final SnmpAgentManager owner;
    ScalarLookupListener(SnmpAgentManager owner) { this.owner = owner;}

    @Override
    public void queryEvent(MOServerLookupEvent event) {
    }

    @Override
    public void lookupEvent(MOServerLookupEvent moServerLookupEvent) {
        // The cast assumes this listener is attached only to MOScalar objects.
        MOScalar mo = (MOScalar) moServerLookupEvent.getLookupResult();
        MOQuery query = moServerLookupEvent.getQuery();
        if ((mo == null) || (query == null)) {
            return;
        }
        String oidString = mo.getID().toString();
        Scalar scalar = (Scalar) MibRegistry.getScalars().get(oidString);
        boolean writeAccess = query.isWriteAccessQuery();

        // Read requests refresh the scalar's value before it is returned.
        if ((!writeAccess) && (scalar != null) &&
                (scalar instanceof ReadOnlyHandler)) {
            ReadOnlyHandler roHandler = (ReadOnlyHandler) scalar;

            mo.setValue(roHandler.read());
        }
    }
}
