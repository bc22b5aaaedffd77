/*
 * Stand-in for the preview service: preview images come from the devices' own media path (a
 * frame grabbed from the video stream), which this program does not hold. No image is ever at
 * hand, so both calls answer NOT_FOUND, which the preview endpoints turn into "no image".
 */
package preview;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ResultCode;

public class PreviewService {
	public Preview startPreview(TransmitterDevice tx, long taskId, long ctxId, String owner, int channel) {
		return new Preview(ResultCode.NOT_FOUND);
	}

	public Preview queryRecords(RxDevice rx, long since, long timeout, String txId, int rxIndex) {
		return new Preview(ResultCode.NOT_FOUND);
	}
}
