/*
 * Integer setting for the RX push/pull login value, read from the global settings and saved
 * through a new settings copy.
 */
package app.snmp;

import app.daemon.GlobalSettings;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class RxPushPullLoginSetting extends ValueHandler {
    RxPushPullLoginSetting() {
        super();
        syntax = SMIConstants.SYNTAX_INTEGER;
    }
    
    @Override
    public Variable read() {
        int value = ServerMain.getGlobalSettings().getRxPushPullLogin();
        return new Integer32(value);
    }

    @Override
    public int validate(Variable key, Variable var) {
        int value = var.toInt();
        // Only 0 and 1 pass.
        return toResult(checkIntSet(value, new int[] { 0, 1 }));
    }
    
    @Override
    public void write(Variable key, Variable var) {
        int value = var.toInt();
        
        GlobalSettings settings = new GlobalSettings();
        settings.copyFrom(ServerMain.getGlobalSettings());
        // The value is stored as given, and validate limits it to 0 or 1; a failed save is printed
        // and ignored.
        settings.setRxPushPullLogin(value);
        
        try {
            ServerMain.getDatabaseService().saveGlobalSettings("", settings, "all");
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
    }
}
