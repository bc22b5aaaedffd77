/*
 * Failure of an operation that the redundancy state refuses or that fails on the peer.
 */
package redundancy;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;

public class RedundancyException extends ManagerException {
	private static final long serialVersionUID = 1L;

	public RedundancyException(ResultCode resultCode) {
		super(resultCode);
	}

	public RedundancyException(ResultCode resultCode, String message) {
		super(resultCode, message);
	}
}
