/*
 * Base for managed objects whose access is fixed to read-only.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOAccessImpl;

public abstract class ReadOnlyObject extends ManagedObject {
    ReadOnlyObject() {
        super();
        this.access = MOAccessImpl.ACCESS_READ_ONLY;
    }
}
