/*
 * Maps the global beeper flag to an integer setting, 1 for on and 0 for off. Validation allows
 * only those two values, and a write saves a new copy of the global settings with the flag
 * changed.
 */
package app.snmp;

import app.daemon.GlobalSettings;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class BeeperSetting extends ValueHandler {
    BeeperSetting() {
        super();
        syntax = SMIConstants.SYNTAX_INTEGER;
    }
    
    @Override
    public Variable read() {
        boolean flag = ServerMain.getGlobalSettings().isBeeper();
        return new Integer32(flag ? 1 : 0);
    }

    @Override
    public int validate(Variable key, Variable var) {
        int value = var.toInt();
        return toResult(checkIntSet(value, new int[] { 0, 1 }));
    }
    
    @Override
    public void write(Variable key, Variable var) {
        int value = var.toInt();
        
        GlobalSettings settings = new GlobalSettings();
        settings.copyFrom(ServerMain.getGlobalSettings());
        // Any nonzero value turns the beeper on; only validate restricts input to 0 and 1.
        settings.setBeeper(value != 0);
        
        try {
            ServerMain.getDatabaseService().saveGlobalSettings("", settings, "all");
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
    }
}
