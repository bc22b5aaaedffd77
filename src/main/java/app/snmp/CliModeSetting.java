/*
 * Integer setting whose exposed value is the opposite of the stored CLI mode. Validation accepts 0
 * or 1, and a write stores the inverted value in a new copy of the global settings.
 */
package app.snmp;

import app.daemon.GlobalSettings;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class CliModeSetting extends ValueHandler {
    CliModeSetting() {
        super();
        syntax = SMIConstants.SYNTAX_INTEGER;
    }
    
    @Override
    public Variable read() {
        // the exposed value is the inverse of the stored CLI mode
        int mode = ServerMain.getGlobalSettings().getCliMode();
        // For example, a stored mode of 2 reads as 0 and a stored 0 reads as 1.
        return new Integer32(mode > 0 ? 0 : 1);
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
        // Writing 1 stores 0 and writing 0 stores 1, so a read after a write returns the value
        // written; a failed save is printed and ignored.
        settings.setCliMode(value == 1 ? 0 : 1);
        
        try {
            ServerMain.getDatabaseService().saveGlobalSettings("", settings, "all");
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
    }
}
