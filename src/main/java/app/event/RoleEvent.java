package app.event;

import redundancy.Group;
import redundancy.RedundancyStatus;

import com.obterel.KX.manager.main.ServerMain;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A redundancy-role event with id "1", carrying a RedundancyStatus and an optional peer IP. toMap
 * adds the status, peer IP and self manager only when the status is set.
 */
public class RoleEvent extends BaseEvent {
    private RedundancyStatus rs;
    private String peerIp;

    public RoleEvent(int eventCode, RedundancyStatus rStatus)
    {
        super(eventCode, "1");
        rs = rStatus;
    }

    public RoleEvent(int eventCode, RedundancyStatus rStatus, String ip)
    {
        this(eventCode, rStatus);
        peerIp = ip;
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = super.toMap();
        if(rs != null) {
            map.put("rs", rs);
            map.put("peerIp", peerIp);
            map.put("self", ServerMain.getSelfManager());
        }
        return map;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        String msgTemplate = EventMessages.getTemplate(getEventType());
        if(msgTemplate == null) return null;

        // Both branches dereference rs, so getMessage expects a non-null status. Code 20503
        // formats the role and then this server's own host. Every other code formats the peer host
        // first, or "" when the peer address or its host is missing, and then the role.
        switch (getEventType()){
            case 20503:
                return String.format (msgTemplate, Group.getRoleString(rs.getMode()),
                        ServerMain.getSelfManager().getAddr().getHost());
            default:
                String peerHost = "";
                if(rs.getPeerAddr() != null && rs.getPeerAddr().getHost() != null) {
                    peerHost = rs.getPeerAddr().getHost();
                }

                return String.format (msgTemplate, peerHost,
                        Group.getRoleString(rs.getMode()) );
        }
    }
}
