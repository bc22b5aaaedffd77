package app.event;

import com.obterel.KX.manager.main.ServerMain;

import java.util.Map;

/**
 * An event with code 4105 keyed by a user id, carrying bit flags for what changed. toMap fetches
 * the database entry for that id each time it is called, so it reflects the current stored state.
 */
public class SecurityEvent extends BaseEvent {

    private final int changed;

    public SecurityEvent(String userId, int changedFlags) {
        super(4105, userId);
        this.changed = changedFlags;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();

        map.put("security", ServerMain.getDbEntry(this.getSessionId()));
        return map;
    }

    public int getChanged() {
        return changed;
    }

}
