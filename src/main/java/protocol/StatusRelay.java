/*
 * A Relay that can also report a ResultCode status.
 */
package protocol;

import com.obterel.KX.manager.main.ResultCode;

public interface StatusRelay extends Relay {
	public abstract ResultCode getStatus();

}
