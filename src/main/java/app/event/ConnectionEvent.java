/*
 * Event about a connection session, keyed by the connection id, that copies the connection's user
 * id and name into the base event. Its entity is the receiver captured at construction, while the
 * message formats the connection's streams, joined with "|", and the combined target name.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.Streams;
import com.obterel.KX.manager.session.Connection2;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ConnectionEvent extends BaseEvent implements EntityHolder {
	private Connection2 connection;
	private DeviceBase2 rx;

	public ConnectionEvent(int eventType, Connection2 connection) {
		super(eventType, connection.getId());
		this.connection = connection;
		// The receiver is captured only once here, so a later setConnection does not change the
		// entity.
		this.rx = connection.getRx();
		setUserId(connection.getUserId());
		setUsername(connection.getUsername());
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();

		if (this.connection != null) {
			map.put("connection", getConnection());
		}

		return map;
	}

	public Connection2 getConnection() {
		return this.connection;
	}

	public void setConnection(Connection2 connection) {
		this.connection = connection;
	}

	@Override
	public BaseEntity getEntity() {
		return this.rx;
	}

	@Override
	public @JsonIgnore
	String getMessage() {
		return format(new Object[]{Streams.getStreamsStr(this.connection.getStreams(), "|"),
				this.connection.getTargetCombinedName()});
	}
}
