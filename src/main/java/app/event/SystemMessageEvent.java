package app.event;

import com.obterel.KX.manager.main.ServerMain;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An event keyed by its own code that carries a text message. toMap adds the message and the
 * current global settings. The one-argument constructor copies the base event's message once, at
 * construction; setMessage replaces it at any time.
 */
public class SystemMessageEvent extends BaseEvent {
    private String message;

    public SystemMessageEvent(int eventCode, String message)
    {
        super(eventCode, Integer.toString(eventCode) );
        this.message = message;
    }

    public SystemMessageEvent(int eventCode)
    {
        super(eventCode, Integer.toString(eventCode));
        this.message = super.getMessage();
    }

    @Override
    public Map<String, Object> toMap ()
    {
        Map<String, Object> map = super.toMap();

        map.put("sysmessage", getMessage());
        map.put("gs", ServerMain.getGlobalSettings());
        return map;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        return this.message;
    }
}
