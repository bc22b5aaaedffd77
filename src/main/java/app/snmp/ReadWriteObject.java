/*
 * Base for writable managed objects. setValue records the request's device context and then runs
 * the subclass value check, and validateSet runs the subclass range check. The protected helpers
 * turn a Variable into a check on the validator and return an SNMP error status.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Variable;

public abstract class ReadWriteObject extends ManagedObject {
    protected ValueHandler validator;
    protected DeviceContext device;
    protected abstract int checkValue(Variable var);
    protected abstract int checkRange();
    
    ReadWriteObject() {
        this.access = MOAccessImpl.ACCESS_READ_WRITE;
        this.validator = new NullValidator(this);
    }

    public int setValue(SnmpRequest req, Variable key, Variable var) {
        // The context is stored before checkValue runs, so subclass checks can read this.device; a
        // null context returns a general error without checking.
        device = req.context;
        
        if (device != null) {
            return checkValue(var);
        }
        
        return SnmpConstants.SNMP_ERROR_GENERAL_ERROR;
    }
    
    /**
     * The request, key and value are not passed on, so checkRange has to rely on state set
     * earlier, such as device.
     */
    public int validateSet(SnmpRequest req, Variable key, Variable var) {
        return checkRange();
    }
    
    protected int checkBoolean(Variable var) {
        int value;
        
        try {
            // A Variable that cannot convert to an int yields BAD_VALUE instead of an exception.
            value = var.toInt();
        } catch (Exception ex) {
            return SnmpConstants.SNMP_ERROR_BAD_VALUE;
        }
            
        // Only 0 and 1 are accepted.
        boolean success = validator.checkIntSet(value, new int[] { 0, 1 });
        return validator.toResult(success);        
    }
    
    protected int checkIntSet(Variable var, int[] values) {
        int value;
        
        try {
            value = var.toInt();
        } catch (Exception ex) {
            return SnmpConstants.SNMP_ERROR_BAD_VALUE;
        }
            
        boolean success = validator.checkIntSet(value, values);
        return validator.toResult(success);        
    }
    
    protected int checkIntRange(Variable var, String range) {
        int value;
        
        try {
            value = var.toInt();
        } catch (Exception ex) {
            return SnmpConstants.SNMP_ERROR_BAD_VALUE;
        }
        
        boolean success = validator.checkIntRange(value, range);
        return validator.toResult(success);
    }

    protected int checkStringRange(Variable var, String range) {
        String value = var.toString();
        boolean success = validator.checkStringRange(value, range);
        return validator.toResult(success);
    }

    protected int checkIpAddress(Variable var) {
        // Only the Variable's type is checked, not the address it holds.
        boolean success = var instanceof IpAddress;
        return validator.toResult(success);
    }
}
