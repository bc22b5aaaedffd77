/*
 * Exposes the session resume timeout as an integer setting. Reads come from the live feature
 * instance, validation accepts 0..10000, and a write saves an updated copy of the global settings.
 */
package app.snmp;

import app.daemon.GlobalSettings;
import feature.SessionResumeFeature;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class SessionTimeoutSetting extends ValueHandler {
    SessionTimeoutSetting() {
        super();
        syntax = SMIConstants.SYNTAX_INTEGER;
    }
    
    @Override
    public Variable read() {
        return new Integer32(SessionResumeFeature.getInstance().getTimeout());
    }

    @Override
    public int validate(Variable key, Variable var) {
        int value = var.toInt();
        return toResult(checkIntRange(value, "0..10000"));
    }
    
    @Override
    public void write(Variable key, Variable var) {
        int value = var.toInt();
        
        GlobalSettings settings = new GlobalSettings();
        settings.copyFrom(ServerMain.getGlobalSettings());

        // The feature is looked up in the copied settings and changed there before saving. With no
        // "RX_SESSION_RESUME" entry nothing is saved, and a failed save is only printed.
        SessionResumeFeature feature =
                (SessionResumeFeature)settings.getFeatureParameters().get("RX_SESSION_RESUME");
        
        if (feature != null) {
            feature.setTimeout(value);
            
            try {
                ServerMain.getDatabaseService().saveGlobalSettings("", settings, "all");
            } catch (ManagerException ex) {
                ex.printStackTrace();
            }
        }
    }
}
