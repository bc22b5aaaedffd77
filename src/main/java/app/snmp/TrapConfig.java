package app.snmp;

import java.util.ArrayList;

public class TrapConfig {
    public int agentEnabled;
    public int snmpV1V2cEnabled; // 0:disabled > 0: enabled
    public int snmpV3Enabled;  // 0:disabled > 0: enabled
    public int mode;
    public String ipAddress;
    public int port;
    public String description;
    
    public ArrayList<UserConfig> users;
    
    public TrapConfig() {
        agentEnabled = 0;
        snmpV1V2cEnabled = 0;
        snmpV3Enabled = 0;
        mode = 1;
        ipAddress = "0.0.0.0";
        port = 162;     // Default port
        description = "";
        
        users = new ArrayList<UserConfig>();
    }
    
    public void addUser(String userName, int securityLevel, String authProtocol, String authPassword, String privProtocol, String privPassword) {
        UserConfig user = new UserConfig();
        user.userName = userName;
        
        // 0 maps to "NoAuth,NoPriv", 1 to "Auth,NoPriv", and any other value, such as 2 or -1, to
        // "Auth,Priv"; TrapReceiver.start matches these exact strings. Protocol names are stored
        // unchecked.
        if (securityLevel == 0) {
            user.securityLevel = "NoAuth,NoPriv";
        } else if (securityLevel == 1) {
            user.securityLevel = "Auth,NoPriv";
        } else {
            user.securityLevel = "Auth,Priv";
        }
        
        user.authProtocol = authProtocol;
        user.authPassword = authPassword;
        user.privProtocol = privProtocol;
        user.privPassword = privPassword;
        users.add(user);
    }
}
