/*
 * Looks up a named property of another device for a session. It replies with the result code, the
 * device id and the property text.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.Packet;
import app.net.PacketContext;
import encoding.StringUtils2;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import packet.TargetCommandBase;

/**
 * <pre>
 * D8	devId
 * S0	propertyName
 * </pre>

 */
public class GetOtherDevicePropertiesCommand extends TargetCommandBase {
  public static final int                INCOMMAND_ID                       = 0x0222;

	public static final String FMT_GET_OTHER_DEVICE_PROPERTIES = "D8<devId>S0<propertyName>S32<sessionId>";
	public static final String FMT_GET_OTHER_DEVICE_PROPERTIES_RESP = "R2<rc>D8<devId>S0<properties>";

	public GetOtherDevicePropertiesCommand() {
		super(FMT_GET_OTHER_DEVICE_PROPERTIES, FMT_GET_OTHER_DEVICE_PROPERTIES_RESP);
	}

	@Override
	public Packet handle(PacketContext context) {
		ResultCode result = ResultCode.SUCCESS;
		// A missing devId or a null lookup result both lead to a plain FAIL reply; only on SUCCESS
		// is the full response built with the output format.
		if (devId == null)
			result = ResultCode.FAIL;

		String queryString = ServerMain.getDeviceManager().getDevicePropertyValue(this.sessionId, StringUtils2.bytesToString(devId), propertyName);
		if (queryString == null)
			result = ResultCode.FAIL;

		if (result == ResultCode.SUCCESS) {
			// The response id comes from the context, and devId is echoed back unchanged.
			Packet respPkt = this.getOutputMatcher().buildPacket(context.getResponseCmd(), new Object[] { result.getValue(), devId, queryString });
			return respPkt;
		} else
			return createResponse(context, ResultCode.FAIL);
	}

	public byte[] devId;
	public String propertyName;
	public String sessionId;
}
