/*
 * Integer setting for the CCKM logout timeout, read from the global settings and saved through a
 * new settings copy.
 */
package app.snmp;

import app.daemon.GlobalSettings;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class CckmLogoutTimeoutSetting extends ValueHandler {
    CckmLogoutTimeoutSetting() {
        super();
        syntax = SMIConstants.SYNTAX_INTEGER;
    }

    @Override
    public Variable read() {
        int value = ServerMain.getGlobalSettings().getCckmLogoutTimeout();
        return new Integer32(value);
    }

    @Override
    public int validate(Variable key, Variable var) {
        int value = var.toInt();
        // Values 0 through 180 pass, so 181 is refused.
        return toResult(checkIntRange(value, "0..180"));
    }
    
    @Override
    public void write(Variable key, Variable var) {
        int value = var.toInt();

        GlobalSettings settings = new GlobalSettings();
        settings.copyFrom(ServerMain.getGlobalSettings());
        // Only the timeout is set on the copy before the save with scope "all"; a failed save is
        // printed and ignored.
        settings.setCckmLogoutTimeout(value);
        
        try {
            ServerMain.getDatabaseService().saveGlobalSettings("", settings, "all");
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
    }
}
