/*
 * Asynchronous reply callback that gets the parsed reply under the name onResponse.
 */
package packet;

import protocol.ParserState;
import protocol.ProtocolRecord;

public interface ResponseCallback extends ParserState {
	int onResponse(ProtocolRecord record);

	@Override
	default int onMatch(ProtocolRecord record) {
		return onResponse(record);
	}
}
