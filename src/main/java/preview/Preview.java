/*
 * One preview image of a video source, or the reason there is none: NOT_MODIFIED when the image
 * is no newer than the client's timestamp, NOT_FOUND when the source has none.
 */
package preview;

import com.obterel.KX.manager.main.ResultCode;

import java.io.IOException;
import java.io.OutputStream;

public class Preview {
	private final ResultCode resultCode;
	private final byte[] image;
	private final String imageFormat;

	public Preview(ResultCode resultCode) {
		this(resultCode, null, null);
	}

	public Preview(ResultCode resultCode, byte[] image, String imageFormat) {
		this.resultCode = resultCode;
		this.image = image;
		this.imageFormat = imageFormat;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}

	/** Image subtype for the Content-Type header, e.g. "jpeg" or "png". */
	public String getImageFormat() {
		return imageFormat;
	}

	public void writeTo(OutputStream out) throws IOException {
		if (image != null) {
			out.write(image);
		}
		out.flush();
	}
}
