/*
 * Base for managed objects: an index, an SMI syntax code, an access mode and a per-request value
 * read.
 */
package app.snmp;

import org.snmp4j.agent.MOAccess;
import org.snmp4j.smi.Variable;

public abstract class ManagedObject {
    protected int index;
    protected int syntax;    
    protected MOAccess access;

    public abstract Variable getValue(SnmpRequest req);
}
