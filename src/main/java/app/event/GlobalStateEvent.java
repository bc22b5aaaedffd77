/*
 * Event with the fixed type 4101 carrying an int changed value; toMap adds the global settings as
 * they stand when it is called.
 */
package app.event;

import com.obterel.KX.manager.main.ServerMain;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class GlobalStateEvent extends BaseEvent {
    private final int changed;

    public GlobalStateEvent(String userId, int changed) {
        super(4101, userId);
        this.changed = changed;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> data = super.toMap();
        data.put("gs", ServerMain.getGlobalSettings());
        return data;
    }

    public int getChanged() {
        return changed;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The changed value is the only argument passed to formatMessage.
        return formatMessage(new Object[]{changed});
    }

}
