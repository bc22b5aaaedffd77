/*
 * JSON reply of every REST handler: "ec" holds the ResultCode value and "em" its name (or the
 * failure's message), followed by the payload under the names the handler gives.
 */
package rest;

import app.devicedb.ServiceException;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;

import java.util.LinkedHashMap;

public class ApiResponse extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public ApiResponse(ResultCode rc) {
		setResult(rc);
	}

	public ApiResponse(ResultCode rc, String key, Object value) {
		setResult(rc);
		put(key, value);
	}

	/** SUCCESS with the payload under "data". */
	public ApiResponse(Object data) {
		this(ResultCode.SUCCESS, "data", data);
	}

	/** SUCCESS with name/value pairs, e.g. ("RXs", rxs, "unmanagedRXs", others). */
	public ApiResponse(String key, Object value, Object... more) {
		this(ResultCode.SUCCESS, key, value);
		for (int i = 0; i + 1 < more.length; i += 2) {
			put(String.valueOf(more[i]), more[i + 1]);
		}
	}

	/** The failure's ResultCode (FAIL for an exception that carries none) and its message. */
	public ApiResponse(Exception e) {
		ResultCode rc = ResultCode.FAIL;
		if (e instanceof ManagerException) {
			rc = ((ManagerException) e).getResultCode();
		} else if (e instanceof ServiceException) {
			rc = ((ServiceException) e).getResultCode();
		} else if (e instanceof NumberFormatException) {
			rc = ResultCode.INPUT_MISSING_OR_INVALID;
		}
		setResult(rc);
		if (e.getMessage() != null) {
			put("em", e.getMessage());
		}
	}

	/**
	 * Reports the failure of a secondary step (permissions, schedules ...) next to the payload:
	 * it is listed under "results" and becomes the reply's code.
	 */
	@SuppressWarnings("unchecked")
	public void addResult(ResultCode rc) {
		java.util.List<Integer> results = (java.util.List<Integer>) get("results");
		if (results == null) {
			results = new java.util.ArrayList<Integer>();
			put("results", results);
		}
		results.add(Integer.valueOf(rc.getValue()));
		setResult(rc);
	}

	/** addResult for each code given that is not null. */
	public void addResults(ResultCode... rcs) {
		for (ResultCode rc : rcs) {
			if (rc != null) {
				addResult(rc);
			}
		}
	}

	public void setResult(ResultCode rc) {
		put("ec", Integer.valueOf(rc.getValue()));
		put("em", rc.name());
	}
}
