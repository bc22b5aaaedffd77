package app.event;

/**
 * Chooses code 4099 or 4098 by the flag and formats the message with the value divided by 1000
 * using integer division, so 90000 gives 90 and 1500 gives 1.
 */
public class TimedMessageEvent extends SystemMessageEvent {
    public TimedMessageEvent(boolean hasSeconds, int seconds)
    {
        super(hasSeconds ? 4099 : 4098,
                null);
        setMessage(super.formatMessage(new Object[]{Integer.valueOf(seconds/1000)}));
    }
}
