package app.event;

import redundancy.Group;
import app.net.HostPortAddress;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.main.ServerMain;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An event about a redundancy group member. A null server gives the id "1", and the entity then
 * falls back to the local self manager. The map always includes "self", plus "server" when one is
 * set.
 */
public class ServerEvent extends BaseEvent implements EntityHolder {
    private Group server;

    public ServerEvent(int eventCode, Group server)
    {
        super(eventCode, (server != null) ? server.getId() : "1");
        this.server = server;
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = super.toMap();
        if(server != null) {
            map.put("server", server);
        }
        map.put("self", ServerMain.getSelfManager());
        return map;
    }

    @Override
    public BaseEntity getEntity() {
        return (server == null) ? ServerMain.getSelfManager() :  server;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        String msgTemplate = EventMessages.getTemplate(getEventType());
        if(msgTemplate == null) return null;

        HostPortAddress serverHost = (this.server != null)? this.server.getAddr(): null;
        String fit = "";
        // Both branches fill the host from the server's address, or from the local host address
        // when there is no server. Codes 20544 and 20545 also put a role letter first: "M" for
        // master, "S" otherwise, or "" without a server. A missing template returns null before
        // any formatting.
        switch (getEventType()){
            case 20544:
            case 20545:
                fit = (server != null) ? this.server.isMaster() ? "M" : "S" : "";
                return String.format (msgTemplate, fit,
                        ((serverHost != null) ? serverHost.getHost() : ServerMain.getLocalHostAddress()) );
            default:
                return String.format (msgTemplate, ((serverHost != null) ? serverHost.getHost() : ServerMain.getLocalHostAddress()) );
        }
    }
}
