/*
 * Device event reporting the outcome of an operation with a peer, where the peer is stored as an
 * id string.
 */
package app.event;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ResultCode;

public class ResultEvent extends DeviceEvent {
	private String peerName = null;
	private ResultCode result = null;
	
	public ResultEvent(int eventType, DeviceBase2 device, DeviceBase2 peer, ResultCode result) {
		super(eventType, device);
		this.result = result;
		peerName = peer.getId();
	}
	
	public ResultEvent(int eventType, String deviceId, String peer, ResultCode result) {
		super(eventType, deviceId);
		peerName = peer;
		this.result = result;
	}
	
	@Override
	public String getMessage() {
		String resultMsg = "";
		if (result == ResultCode.SUCCESS) {
			resultMsg = "successful";
		} else {
			// Non-success results append their numeric value, such as "failed(error=5)"; the
			// message arguments are the subject id, the peer and this text.
			resultMsg = "failed" + "(error=" + result.getValue() + ")";
		}

		return format(getSubjectId(), peerName, resultMsg);
	}
}
