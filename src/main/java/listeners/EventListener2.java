/*
 * Receives the coalesced overview snapshot (null when nothing changed) that Overview sends to a
 * registered listener instead of a CometD client.
 */
package listeners;

import app.event.OverviewEvent;

public interface EventListener2 {
	void onOverview(OverviewEvent snapshot);
}
