/*
 * Pending asynchronous reply for a DeviceHandler. getPriority matches each candidate packet with
 * the owner's current input matcher and returns whatever callback.onMatch says, passing null when
 * matching fails.
 */
package protocol;

import app.net.ExpiringTask;
import app.net.Packet;

class MatchCallback extends ExpiringTask {
	final ParserState callback;
	final DeviceHandler owner;

	MatchCallback(DeviceHandler owner, Packet raw, ParserState callback) {
		super(raw);
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public int getPriority(Packet element) {
		ProtocolRecord matcher;
		try {
			if (this.owner.inputMatcher == null) {
				throw new ErrorCode("InputMatcher doesn't exist.");
			}
			matcher = this.owner.inputMatcher.match(element);
		} catch (final ErrorCode error) {
			error.printStackTrace();
			matcher = null;
		}
		return this.callback.onMatch(matcher);
	}
}
