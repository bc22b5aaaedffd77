/*
 * Event for several connections on one receiver, keyed by receiver id, that serializes the
 * connection map under "connection4MR" and uses the receiver as its entity. The user id, the user
 * name and the message's object name all come from one connection key in the map.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.session.ConnectionKey;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MultiConnectionEvent extends BaseEvent implements EntityHolder {
	private HashMap<String, ConnectionKey> connections;
	private String objName = "";
	private RxDevice rx = null;

	public MultiConnectionEvent(int eventType, RxDevice rx, HashMap<String, ConnectionKey> connections) {
		super(eventType, rx.getId());
		this.rx = rx;
		this.connections = connections;
		// Only the first entry in HashMap iteration order is used, and that is not insertion
		// order; with an empty map the user fields stay unset and objName stays empty.
		if (connections.size() > 0) {
			Map.Entry<String, ConnectionKey> entry = (Map.Entry) connections.entrySet().iterator().next();
			ConnectionKey connectionKey = (ConnectionKey) entry.getValue();
			setUserId(connectionKey.getUserId());
			setUsername(connectionKey.getUserName());
			this.objName = connectionKey.getObjName();
		}
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();

		if (this.connections != null) {
			map.put("connection4MR", getConnection());
		}

		return map;
	}

	public HashMap<String, ConnectionKey> getConnection() {
		return this.connections;
	}

	public @JsonIgnore
	RxDevice getRx() {
		return this.rx;
	}

	@Override
	public BaseEntity getEntity() { return this.rx;}

	@Override
	public @JsonIgnore
	String getMessage() {
		return format(new Object[] { this.objName });
	}
}
