/*
 * A replicator of one manager slot that runs on the working server: started when the standby peer
 * asks for a sync (host, its database timestamp, its Derby port), stopped when the link or the
 * role goes. Events for the peer that no control took are offered to it last.
 */
package redundancy;

public interface RedundancyListener {
	void onStart(String host, String timestamp, int port);

	void stop();

	boolean handle(Group peer, int event, Object param);
}
