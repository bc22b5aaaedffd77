/*
 * Mirrors state other than the database (sessions and connections) to the peer of one manager
 * slot and takes in what the peer mirrors back.
 */
package redundancy;

public interface Replicator {
	void start(String designation, String remoteHost, int remotePort);

	void stop();

	boolean handleMessage(Group peer, int event, Object param);
}
