package app.event;

import com.obterel.KX.manager.main.ServerMain;

import java.util.Map;

/**
 * A server event with code 20493 and no server, so its id is "1" and its entity is the self
 * manager. It stores the previous status as given, while getCurrentStatus reads the live status on
 * each call.
 */
public class LastStatusEvent extends ServerEvent {
    private int lastStatus = -1;

    public LastStatusEvent(int lastStatus) {
        super(20493, null);
        this.lastStatus = lastStatus;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();

        map.put("lastStatus", lastStatus);

        return map;
    }

    public int getLastStatus() {
        return this.lastStatus;
    }

    public int getCurrentStatus() {
        return ServerMain.getSelfManager().getStatus();
    }
}
