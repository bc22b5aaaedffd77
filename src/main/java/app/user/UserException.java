/*
 * Failure of a user-account operation (unknown user, duplicate name, bad password ...).
 */
package app.user;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;

public class UserException extends ManagerException {
	private static final long serialVersionUID = 1L;

	public UserException(ResultCode resultCode) {
		super(resultCode);
	}

	public UserException(ResultCode resultCode, String message) {
		super(resultCode, message);
	}
}
