/*
 * Integer setting for the boundless switching focus value, read from and written to the global
 * settings without conversion.
 */
package app.snmp;

import app.daemon.GlobalSettings;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class BoundlessSwitchingFocusSetting extends ValueHandler {
    BoundlessSwitchingFocusSetting() {
        super();
        syntax = SMIConstants.SYNTAX_INTEGER;
    }

    @Override
    public Variable read() {
        int value = ServerMain.getGlobalSettings().getBoundlessSwitchingFocus();
        return new Integer32(value);
    }

    @Override
    public int validate(Variable key, Variable var) {
        int value = var.toInt();
        // The range string names 0 through 30 and the single value 255.
        return toResult(checkIntRange(value, "0..30 | 255"));
    }
    
    @Override
    public void write(Variable key, Variable var) {
        int value = var.toInt();
        
        GlobalSettings settings = new GlobalSettings();
        settings.copyFrom(ServerMain.getGlobalSettings());
        settings.setBoundlessSwitchingFocus(value);

        try {
            // Saves a new GlobalSettings filled from the current ones with only this field set; a
            // ManagerException is printed and the write reports nothing to its caller.
            ServerMain.getDatabaseService().saveGlobalSettings("", settings, "all");
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
    }
}
