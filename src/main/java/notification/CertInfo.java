/*
 * Outcome of a batch change of notifications or DI triggers: the overall status (100 when every
 * item succeeded, -200 when only some did, -100 when none did) and one result code per item.
 */
package notification;

import java.util.ArrayList;
import java.util.List;

public class CertInfo {
	private final int status;
	private List<Integer> results = new ArrayList<Integer>();

	public CertInfo(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public List<Integer> getResults() {
		return results;
	}

	public void setResults(List<Integer> results) {
		this.results = results;
	}
}
