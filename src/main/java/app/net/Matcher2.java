/*
 * Declares int-valued matching of packets as requests and as responses.
 */
package app.net;

public interface Matcher2 {

    int matchesRequest(Packet packet);

    int matchesResponse(Packet request);

}
