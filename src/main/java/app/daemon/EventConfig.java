/*
 * Extends SystemConfig with a TrapRegistry that is serialized under the name Events and tagged
 * with EventsView, so view-based Jackson output can include or leave out the Events property. The
 * constructors and the getter create an empty registry whenever none is set, so getEvents never
 * returns null.
 */
package app.daemon;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonView;

public class EventConfig extends SystemConfig {
    @JsonIgnore
    private TrapRegistry events = null;

    public EventConfig() {
        if (events == null) {
            events = new TrapRegistry();
        }
    }

    public EventConfig(final AnmsSettings anms, final AuthenticationSettings authentication, final SnmpSettings snmp) {
        super(anms, authentication, snmp);
        if (events == null) {
            events = new TrapRegistry();
        }
    }

    @JsonProperty("Events")
    @JsonView(EventsView.class)
    public TrapRegistry getEvents() {
        if (events == null) {
            events = new TrapRegistry();
        }
        return events;
    }

    @JsonProperty("Events")
    @JsonView(EventsView.class)
    public void setEvents(final TrapRegistry events) {
        this.events = events;
    }
}
