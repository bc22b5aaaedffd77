/*
 * Callback for an asynchronous reply (see MatchCallback): gets the record parsed from the reply, or
 * null when the reply could not be parsed.
 */
package protocol;

public interface ParserState {
	int onMatch(ProtocolRecord record);
}
