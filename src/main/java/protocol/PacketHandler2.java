/*
 * Base for command handlers that turn one request packet into a response packet. handle first
 * checks the restart count and refreshes the connection's device. When an input matcher exists, it
 * parses the input and looks up a session, then calls createResponse, which subclasses override.
 * execute is the matching path for reply packets and delegates to checkResult. Parsing fills
 * inParam, which getSessionId reads by reflection, so parsing must come before the session lookup.
 */
package protocol;

import app.manager.facade.ManagerApi;
import app.net.AcceptedConnection;
import app.net.ConnectedDevice;
import app.net.ConnectionEvents;
import app.net.Packet;
import app.net.PacketContext;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ManagedSession;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public abstract class PacketHandler2 extends AbstractCommand {
	private static final Logger logger = Log.getLogger(PacketHandler2.class);
	/**
	 * Defaults to true, so every parsed packet needs a session unless a subclass clears this flag.
	 */
	private boolean validationRequired = true;
	private ConnectionEvents connection;

	public static final ManagerApi getSIF() {
		return ServerMain.getWorkingModeState();
	}

	public PacketHandler2() {
		super();
	}

	public PacketHandler2(final String inputPacketType, final String outputPacketType) {
		super(inputPacketType, outputPacketType);
	}

	public PacketHandler2(final String inputPacketType, final ProtocolRecord inputMatcher, final String outputPacketType) {
		super(inputPacketType, inputMatcher, outputPacketType);
	}

	public PacketHandler2(final String inputPacketType, final Class<?> inputFacadeClass, final String outputPacketType) {
		super(inputPacketType, inputFacadeClass, outputPacketType);
	}

	public PacketHandler2(final String outputPacketType) {
		super(outputPacketType, null);
	}

	@Override
	public Packet createResponse(final PacketContext e) {
		return handle(e);
	}

	public Packet handle(final PacketContext e) {
		// The default reply is built from the raw request packet and the SUCCESS code; subclasses
		// override this (or createResponse) to produce their own reply.
		return new Packet(e.getRawPacket(), ResultCode.SUCCESS.getValue());
	}

	public boolean isValidationRequired() {
		return this.validationRequired;
	}

	public void setValidationRequired(final boolean validationRequired) {
		this.validationRequired = validationRequired;
	}

	public Packet handle(Packet packet, final ConnectionEvents connection) {
		// Any restart count other than 1 answers every command with the maintenance code before
		// anything is parsed.
		if (ServerMain.getRestartCount() != 1) {
			return new Packet(packet, ResultCode.MANAGER_IN_MAITENANCE.getValue());
		}

		ManagedSession session = null;
		final int cmd = packet.getCmd();
		// commands 0x218 and 0x219 never refresh the related device
		boolean trigerEvent = false;
		if ((cmd != 0x218) && (cmd != 0x219)) {
			trigerEvent = true;
			// A device that is already attached is refreshed now and trigerEvent is cleared.
			// Without one, the check repeats after createResponse, so a device attached while the
			// response is built still gets refreshed.
			final ConnectedDevice relatedDevice = connection.getConnectedDevice();
			if (relatedDevice != null) {
				trigerEvent = false;
				relatedDevice.setPowerOn(true);
				relatedDevice.refresh();
			}
		}

		if (this.inputMatcher != null) {
			try {
				// Any parse failure makes handle return null and skips createResponse entirely.
				this.parseWithInfo(packet, cmd, connection.getRemoteAddr());
			} catch (final ErrorCode e) {
				e.printStackTrace();
				return null;
			} catch (final Throwable e) {
				logger.warn("IO error when parsing input packet.", e.toString());
				return null;
			}

			if (this.isValidationRequired()) {
				if (this.inParam != null) {

					// This is reached only when parameters were parsed, and the cast requires
					// connection to be an AcceptedConnection here; otherwise a ClassCastException
					// escapes handle.
					session = ServerMain.getSecurityConfig().findSession(cmd, this.getSessionId(),
							((AcceptedConnection) connection).isFromSdk());
				}

				// Reject packets without a valid session; command 824 is
				// accepted without one.
				if ((session == null) && (cmd != 824)) {
					return ErrorResponder.reportError(ResultCode.SESSION_INVALID.getValue(), packet, connection);
				}
			}

		}

		Packet response = null;
		try {
			// The session is null when validation is off, when no input matcher exists, or for
			// command 824, so createResponse must cope with a missing session.
			response = this.createResponse(new PacketContext(packet, connection, session, this.getInParam()));
		} catch (final Throwable e) {
			logger.warn("IO error when building output packet. cmd=" + cmd + " " + e.toString());
			e.printStackTrace();
			return null;
		}

		if (trigerEvent) {
			final ConnectedDevice relatedDevice = connection.getConnectedDevice();
			if (relatedDevice != null) {
				relatedDevice.setPowerOn(true);
				relatedDevice.refresh();
			}
		}

		return response;
	}

	public ResultCode execute(final Packet packet, final ConnectionEvents connection) {
		if (ServerMain.getRestartCount() != 1) {
			return ResultCode.MANAGER_IN_MAITENANCE;
		}

		ResultCode rc = ResultCode.SUCCESS;
		try {
			// A throwing checkResult makes execute return null rather than a ResultCode, so
			// callers must handle null.
			rc = this.checkResult(packet, connection);
		} catch (final Throwable e) {
			logger.warn("IO error when building output packet." + e.toString());
			e.printStackTrace();
			return null;
		}

		return rc;
	}

	public String getSessionId() {
		if (this.inParam != null) {
			Class<?> inParamClass = this.paramClass;
			if (inParamClass == null) {
				inParamClass = this.inParam.getClass();
			}
			try {
				// First reads a public sessionId field, using paramClass when it is set and the
				// runtime class of inParam otherwise. If that throws, a declared getSessionId
				// method is tried, and null results when both attempts fail or nothing was parsed.
				return (String) inParamClass.getField("sessionId").get(this.inParam);
			} catch (final Exception e) {
				try {
					return (String) inParamClass.getDeclaredMethod("getSessionId")
							.invoke(this.inParam);
				} catch (final Exception e1) {
					return null;
				}
			}
		}
		return null;
	}

	public void setConnection(final ConnectionEvents connection) {
		this.connection = connection;
	}

	public ConnectionEvents getConnection() {
		return this.connection;
	}

}
