/*
 * Answers a connecting device's version exchange (0x200). It registers or looks up the device,
 * sets the connection's idle handling and, when asked, replies with this server's address
 * information in FMT_VERSION_RESP. Subclasses reuse sendVersionResponse with other formats through
 * the four-argument constructor.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.daemon.DaemonParameters;
import app.net.AcceptedConnection;
import app.net.AppConnectionAdapter;
import app.net.ConnectionEvents;
import app.net.ConnectionHandler;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceConfig;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import encoding.StringUtils2;
import feature.SessionResumeFeature;
import packet.SessionCommandBase;
import redundancy.SyncPeerInfo;

/**
 * Handles the version exchange of a connecting device and answers with this server's address information.
 */
public class ExchangeVersionCommand extends SessionCommandBase {
	public static final int INCOMMAND_ID = 0x200;
	public static final String FMT_VERSION_4COM = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>";
	private static final String FMT_VERSION_ST200 = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>I4<st200>";
	public static final String FMT_VERSION_RESP = "R2<rc>I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>I2<port>D1<mode>D1<status>D8<peerId>D4<peerIpAddr>I2<peerPort>D8<primaryId>D4<primaryIpAddr>S32<groupId>";
	private static final Logger LOG = Log.getLogger(ExchangeVersionCommand.class);

	public ExchangeVersionCommand() {
		this(null);
	}

	public ExchangeVersionCommand(ConnectionHandler peer) {
		super(FMT_VERSION_ST200, DeviceConfig.class, FMT_VERSION_RESP, peer);
		setValidationRequired(false);
	}

	public ExchangeVersionCommand(String myInFmt, Class<?> inParamsClz, String myOutFmt, ConnectionHandler peer) {
		super(myInFmt, inParamsClz, myOutFmt, peer);
		setValidationRequired(false);
	}

	protected int getCommandId() {
		return INCOMMAND_ID;
	}

	@Override
	public Packet handle(PacketContext context) {
		DeviceConfig config = (DeviceConfig) getInParam();
		// Clears bit 0x80 from the reported type before it is used, so 0x83 becomes 0x03.
		if ((config.devType & 0x80) != 0)
			config.devType &= ~0x80;
		try {
			AcceptedConnection peer = (AcceptedConnection) context.getConnection();
			DeviceManager mgr = ServerMain.getDeviceManager();
			// With no free slot, the connection is marked blocked and gets no reply.
			if (mgr.getAvailableSlots(1) == 0) {
				peer.setBlocked(true);
				return null;
			}
			int timeOut = DaemonParameters.getDeviceIdleTimeout(peer.getRemoteAddr());
			// A negative per-address timeout falls back to the web config's device idle time.
			if (timeOut < 0)
				timeOut = ServerMain.getWebConfig().getDeviceNetIdleTime();
			peer.configureIdle(timeOut, ServerMain.getWebConfig().getRetryBeforeClose());

			boolean fromSdk = peer.isFromSdk();
			// Connections from the SDK only look up an existing device by its id; other
			// connections add the device from the received config.
			DeviceBase2 dev = fromSdk ? mgr.getDeviceById(StringUtils2.bytesToString(config.devId)) : mgr.registerDevice(config, new AppConnectionAdapter(peer));
			if (dev != null) {
				dev.release();
				// The reply is sent only when the raw packet expects one, and event 268 is raised
				// only for devices not reached through the SDK.
				if (context.getRawPacket().isExpectingResponse()) {
					sendVersionResponse(dev, peer);
				}
				if (!fromSdk)
					dev.handleEvent(268);
			}
		} catch (ManagerException e) {
			LOG.debug("Exchange version failed");
			// A ManagerException turns into a FAIL reply, while an IOException is only printed and
			// no reply is returned.
			return new Packet(context.getRawPacket(), ResultCode.FAIL.getValue());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void sendVersionResponse(DeviceBase2 dev, ConnectionEvents peer) throws IOException {

		// Bits are ORed into devType: 4 in system mode 1, and 1 for a receiver that needs no login
		// or, with session resume enabled, already has a session id. Unmanaged devices get
		// peerIpAddr zeroed.
		SyncPeerInfo payload = ServerMain.getAddressInfo(peer.getLocalAddr());
		if (ServerMain.getSystemMode() == 1) {
			payload.devType |= 4;
		}
		if (dev instanceof RxDevice) {
			RxDevice rx = (RxDevice) dev;
			if (!rx.isLoginRequired()) {
				payload.devType |= 1;
			} else {
				if (SessionResumeFeature.isEnabled() && rx.getSessionId() != null)
					payload.devType |= 1;
			}
		}
		if (!dev.isManaged())
			Arrays.fill(payload.peerIpAddr, (byte) 0);
		payload.peerPort = (short) ServerMain.getWebConfig().getDeviceInterfacePort();
		// The reply id is always INCOMMAND_ID + 1, which is 0x201, because the static constant is
		// used rather than getCommandId.
		peer.send(this.getOutputMatcher().buildPacket(INCOMMAND_ID + 1, new Object[] { ResultCode.SUCCESS.getValue(), payload }));
	}

}
