/*
 * String setting for the manager name, read from the global settings and saved through a new
 * settings copy.
 */
package app.snmp;

import app.daemon.GlobalSettings;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class ManagerNameSetting extends ValueHandler {
    ManagerNameSetting() {
        super();
        syntax = SMIConstants.SYNTAX_OCTET_STRING;
    }
    
    @Override
    public Variable read() {
        return new OctetString(ServerMain.getGlobalSettings().getManagerName());
    }

    @Override
    public int validate(Variable key, Variable var) {
        String value = var.toString();
        // Checked against "0..30" on the Variable's toString form.
        return toResult(checkStringRange(value, "0..30"));
    }
    
    @Override
    public void write(Variable key, Variable var) {
        String value = var.toString();

        GlobalSettings settings = new GlobalSettings();
        settings.copyFrom(ServerMain.getGlobalSettings());
        // The copy is filled from the current settings and only the name is set before the save
        // with scope "all"; a failed save is printed and ignored.
        settings.setManagerName(value);
        
        try {
            ServerMain.getDatabaseService().saveGlobalSettings("", settings, "all");
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
    }
}
