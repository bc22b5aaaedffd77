package app.event;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.SessionInfo;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An event about a managed session, keyed by the session handle as a decimal string. At
 * construction it copies the username, device name and killer name from the session, so later
 * changes to the session are not reflected.
 */
public class SessionEvent extends BaseEvent {
    private ManagedSession session;
    private String killerName;
    private int errorCode = 0;

    public SessionEvent(int eventCode, ManagedSession session)
    {
        super(eventCode, Integer.toString(session.getHandle()) );
        this.session = session;
        this.killerName = session.getKillerName();

        setUsername(session.getUsername());
        setDevicename(session.getDevName());
    }

    public SessionEvent(int eventCode,
                        ManagedSession session, int errorCode)
    {
        super(eventCode, Integer.toString(session.getHandle()) );
        this.session = session;
        this.killerName = session.getKillerName();
        this.errorCode = errorCode;
        setUsername(session.getUsername());
        setDevicename(session.getDevName());
    }

    public ManagedSession getSession()
    {
        return session;
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = super.toMap();

        // If building SessionInfo throws IllegalStateException, the trace is printed and the map
        // is returned without a "session" entry.
        try{
            if(session != null) {
                map.put("session", new SessionInfo(getSession()));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // errorCode is added only when it differs from the SUCCESS value; the two-argument
        // constructor leaves it at 0.
        if(errorCode != ResultCode.SUCCESS.getValue())
            map.put("errorCode", errorCode);

        return map;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        return formatMessage(session.getMaskedId(), killerName);
    }
}
