/*
 * Groups the ANMS, authentication and SNMP settings of a Jackson-serialized config, and DEFAULT
 * combines each group's defaults. The no-argument constructor leaves every group null.
 */
package app.daemon;

import encoding.ConfigBase;
import org.codehaus.jackson.annotate.JsonProperty;

public class SystemConfig extends ConfigBase {
    public static final SystemConfig DEFAULT;

    public AnmsSettings ANMS;
    public AuthenticationSettings Authentication;
    private SnmpSettings snmp;

    public SystemConfig() {}

    public SystemConfig(final AnmsSettings anmsConnection, final AuthenticationSettings authenticationConnection, final SnmpSettings snmp) {
        this.ANMS = anmsConnection;
        this.Authentication = authenticationConnection;
        this.snmp = snmp;
    }

    @JsonProperty("SNMP")
    public SnmpSettings getSnmp() {
        // Fills in SnmpSettings.getDefault() when unset, so a config read without an SNMP section
        // still returns settings.
        if (snmp == null) {
            snmp = SnmpSettings.getDefault();
        }
        return snmp;
    }

    @JsonProperty("SNMP")
    public void setSnmp(final SnmpSettings snmp) {
        this.snmp = snmp;
    }

    static {
        DEFAULT = new SystemConfig(AnmsSettings.DEFAULT, AuthenticationSettings.DEFAULT, SnmpSettings.getDefault());
    }
}
