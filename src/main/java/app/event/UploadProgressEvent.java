/*
 * Upload progress report with event type 4121, where the subject id names the upload; it carries
 * bytes sent, total length and a finished flag.
 */
package app.event;

import java.util.Map;

public class UploadProgressEvent extends BaseEvent {
	long sent;
	long total;
	boolean finished;

	public UploadProgressEvent(String subjectId, long sent, long total,
			boolean finished) {
		super(4121, subjectId);
		this.total = total;
		this.sent = sent;
		this.finished = finished;
	}

	@Override
	public String getMessage() {
		// For example, subject "7", sent 512 and total 2048 give "Uploading: fileid=7, sent=512,
		// total=2048"; finished is left out of the text.
		return String.format("Uploading: fileid=%s, sent=%d, total=%d", new Object[] {
				getSubjectId(), Long.valueOf(this.sent), Long.valueOf(this.total)});
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("uploaded", Long.valueOf(this.sent));
		map.put("length", Long.valueOf(this.total));
		map.put("finished", Boolean.valueOf(this.finished));
		return map;
	}
}
