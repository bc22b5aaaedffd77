/*
 * Exposes the RFID login flag as an integer setting, 1 for enabled and 0 for disabled, and saves
 * changes through a new copy of the global settings.
 */
package app.snmp;

import app.daemon.GlobalSettings;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class RfidLoginSetting extends ValueHandler {
    RfidLoginSetting() {
        super();
        syntax = SMIConstants.SYNTAX_INTEGER;
    }
    
    @Override
    public Variable read() {
        boolean flag = ServerMain.getGlobalSettings().getRfidLoginEnable();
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
        // Only exactly 1 enables RFID login; 0 or any other value disables it. A failed save is
        // printed and ignored.
        settings.setRfidLoginEnable(value == 1);
        
        try {
            ServerMain.getDatabaseService().saveGlobalSettings("", settings, "all");
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
    }
}
