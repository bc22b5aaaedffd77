/*
 * Handles a login request that can reuse an earlier session. It first checks the connected device.
 * Then it either checks oldSessionId against the session the device already holds, or runs a fresh
 * credential login through getSIF(). Both paths produce a LoginResult and a ResultCode. On SUCCESS
 * or USER_PASSWORD_EXPIRED, the session is attached to the device, and the reply carries the
 * session id plus an encoded query string of user settings merged with database parameters. When a
 * supplied session id cannot be reused, a separate 0x0352 packet is sent on the connection before
 * the normal reply.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.devices.PropertyMapper;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.session.ManagedSession;
import app.devicedb.ServiceException;
import app.manager.facade.QueryParams;
import app.net.AbstractAppConnection;
import app.net.AcceptedConnection;
import app.net.Packet;
import app.net.PacketContext;
import client.ClientProxy;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import protocol.AbstractCommand;
import protocol.PacketBuilder;
import protocol.PacketHandler2;
import app.user.User;
import app.user.UserSettings;

public class LoginWithSession extends PacketHandler2 {
	private static final Logger log = Log.getLogger(LoginWithSession.class);

	public static final int INCOMMAND_ID = 0x0350;
	public String username;
	public String password;
	public String oldSessionId;
	
	/**
	 * The names in angle brackets match the public fields username, password and oldSessionId. The
	 * response format's three slots line up with the rc value, session id and query string passed
	 * to buildPacket at the end of createResponse.
	 */
	public static final String FMT_LOGIN_SESSION = "S32<username>S32<password>S32<oldSessionId>";
	public static final String FMT_LOGIN_RESP = "R2<rc>S32<sessionId>S0";

	private static final String MATCHER_FORMAT = "X4D1X3";
	/**
	 * builder is used only for the separate 0x0352 notice, which carries one zero byte. The normal
	 * reply is built by the output matcher instead.
	 */
	PacketBuilder builder = AbstractCommand.createMatcher(MATCHER_FORMAT);
	
	public LoginWithSession() {
		super(FMT_LOGIN_SESSION, FMT_LOGIN_RESP);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context) {
		DeviceBase2 connectedDevice = (DeviceBase2) context.getConnectedDevice();
		// The SDK flag picks both the session-reuse branch and the client type string given to
		// login ("CLI" versus "OSD").
		boolean _sdk = ((AbstractAppConnection) context.getConnection()).isFromSdk();
		// prepareLogin runs before the managed and mode check, so it still happens when the
		// request is then rejected.
		if(_sdk && connectedDevice instanceof ClientProxy){
			((ClientProxy)connectedDevice).prepareLogin();
		}
		// Rejects before any session lookup when there is no device, the device is not managed, or
		// its mode is not 1. The log prints an empty id when the device is null.
		if (connectedDevice == null || !connectedDevice.isManaged() || connectedDevice.getMode() != 1) {
			log.debug("0x350, Device to login is not managed or is not desktop {}", connectedDevice != null ? connectedDevice.getId() : "");
			return createResponse(context, ResultCode.RX_MUST_BE_MANAGED_DESKTOP);
		}
	
		LoginResult lr = null;
		ResultCode rc = ResultCode.FAIL;
		String remoteAddr = context.getConnection().getRemoteAddr();
		ManagedSession session = null;
		
		// rc starts at SESSION_INVALID in both branches. It becomes SUCCESS only when oldSessionId
		// equals the device's current session id and the session manager still has that session.
		// Because lr is set for any non-empty oldSessionId, the credential login below is then
		// skipped.
		if (_sdk) {
			rc = ResultCode.SESSION_INVALID;
			
			// With a null or empty oldSessionId, lr stays null and control falls through to the
			// password login.
			if (StringUtils.isNotEmpty(oldSessionId)) {
				if (connectedDevice instanceof ClientProxy) {
					ClientProxy c = (ClientProxy) connectedDevice;
					log.debug("9111 port:      0x350. Login request, username:" + username + " password: ****" + " SessionId(fromdev): " + oldSessionId + " Exist SessionId: " + c.getSessionId());
					if (oldSessionId.equals(c.getSessionId())) {
						session = (ManagedSession) ServerMain.getSessionManager().getSession(oldSessionId);
						if (session != null) {
							rc = ResultCode.SUCCESS;
							session.setMaxInactiveInterval(0); //disable tiemout
						}
					}
					
					// When reuse fails, the device is told through a packet sent directly on the
					// connection. A send IOException is only printed, and the normal failure reply
					// still follows.
					if(rc == ResultCode.SESSION_INVALID) {
						Packet response = builder.buildPacket(0x0352, new Object[]{(byte) 0});
						if (response != null) {
							AcceptedConnection cnx = (AcceptedConnection) context.getConnection();
							try {
								cnx.send(response);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// For an SDK device that is not a ClientProxy, lr is built with SESSION_INVALID,
				// so the reply reports failure without trying the password.
				lr = new LoginResult(rc, oldSessionId, null);
			}
		} else {
			rc = ResultCode.SESSION_INVALID;
			if (StringUtils.isNotEmpty(oldSessionId)) {
				RxDevice bit_receiver;
				// A transmitter resolves to its attached receiver, which can be null. Any other
				// device is cast to RxDevice.
				if (connectedDevice instanceof TransmitterDevice) {
					bit_receiver = ((TransmitterDevice) connectedDevice).getBiTReceiver();
					if (bit_receiver == null)
						System.err.println("CmdLoginSessionRm bit 111 id=" + connectedDevice.getId() + " rxBit==null");
				} else
					bit_receiver = ((RxDevice)connectedDevice);
				// The try around the log line swallows any exception, so a null receiver only
				// drops the message. The null case is then handled by the check on the next
				// condition.
				try {
					log.debug("     0x350. Login request, username:" + username + " password: ****" + " SessionId(fromdev): " + oldSessionId + " Exist SessionId: " + bit_receiver.getSessionId());
				} catch (Exception e) {}

				
				if (bit_receiver != null && oldSessionId.equals(bit_receiver.getSessionId())) {
					session = (ManagedSession) ServerMain.getSessionManager().getSession(oldSessionId);
					if (session != null) {
						rc = ResultCode.SUCCESS;
						session.setMaxInactiveInterval(0); //disable tiemout
					}
				}
				
				if(rc == ResultCode.SESSION_INVALID) {
					Packet response = builder.buildPacket(0x0352, new Object[]{(byte) 0});
					if (response != null) {
						AcceptedConnection cnx = (AcceptedConnection) context.getConnection();
						try {
							cnx.send(response);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				lr = new LoginResult(rc, oldSessionId, null);
			}
		}
				
		// Create and validate the credentials
		if (lr == null) {
			try {
				// The device id is passed to login together with the remote address and the client
				// type.
				lr = getSIF().login(username, password, null, _sdk ? "CLI" : "OSD", remoteAddr, connectedDevice.getId());
				rc = lr.getRc();
				if(rc == ResultCode.SUCCESS) {
					log.debug("0x350,login succeeded from {}", remoteAddr);
					// Only non-SDK logins with a non-empty username and password pass the
					// credentials on to related receivers. The receiver is found with the same
					// transmitter/receiver rule as above.
					if (!_sdk && !username.isEmpty() && !password.isEmpty()) {
						RxDevice bit_receiver;
						if (connectedDevice instanceof TransmitterDevice) {
							bit_receiver = ((TransmitterDevice) connectedDevice).getBiTReceiver();
							if (bit_receiver == null)
								System.err.println("CmdLoginSessionRm bit 222 id=" + connectedDevice.getId() + " rxBit==null");
						} else
							bit_receiver = ((RxDevice)connectedDevice);
						
						if (bit_receiver != null)
							ServerMain.getDeviceManager().loginRelatedReceivers(bit_receiver, username, password);
					}
				}
			} catch (ManagerException e) {
				// A ManagerException leaves lr null, so the final else branch reports the
				// exception's code.
				rc = e.getResultCode();
			}
		}
		
		// USER_PASSWORD_EXPIRED is treated like success here, so the client still gets a session
		// id and settings, with that code in rc.
		if (lr != null && (rc == ResultCode.SUCCESS || rc == ResultCode.USER_PASSWORD_EXPIRED)) {
			String newSessionId = lr.getSessionId();
			
			// look up the session created by the login
			if (session == null)
				session = (ManagedSession) ServerMain.getSessionManager().getSession(newSessionId);
			
			// On the reuse path, session is already set. On the login path, it is looked up by the
			// new id, and a missing session becomes UNEXPECTED_FATAL_ERROR.
			if (session != null) {
				ServerMain.getDeviceManager().attachSession(connectedDevice, session);
				User u = session.getLoginUser();
				if (u != null) {
					try {
						UserSettings settings = getSIF().getUserSettings(newSessionId, u.getId());
						QueryParams qp;
						if (settings == null) {
							qp = new QueryParams();
						} else {
							// Settings become query parameters, with cckmLogoutTimeout given as
							// the second argument, and then userType and username are added. When
							// no settings exist, these two entries are left out.
							qp = settings.toQueryParams(null, new String[]{"cckmLogoutTimeout"});
							qp.put("userType", Integer.toString(session.getUserType()));
							qp.put("username", u.getName());
						}

						// Database entry parameters are merged into qp before encoding, so both
						// sets reach the client in one query string.
						QueryParams.merge(qp, ServerMain.getDbEntry(null).getParams());
						
						String query = qp.toEncodedString((PropertyMapper) null);
						// This is the only path that returns the full three-field reply. A null
						// user or a settings exception falls through to the short reply below.
						return getOutputMatcher().buildPacket(context.getResponseCmd(),
								new Object[]{rc.getValue(), newSessionId, query});
					} catch (ServiceException e) {
						e.printStackTrace();
						rc = e.getResultCode();
					} catch (ManagerException e) {
						rc = e.getResultCode();
					}
				}
			} else {
				rc = ResultCode.UNEXPECTED_FATAL_ERROR;
			}
			
			// Reached when the user is null, when the settings lookup threw, or when the session
			// was missing. The short reply then carries only rc.
			log.debug("0x350, Login success, but user preferences cannot be retrieved {}", remoteAddr);
			return createResponse(context, rc);
		} else {
			log.debug("0x350, Login failed from {}, ErrorCode = {}", remoteAddr, rc);
			return createResponse(context, rc);
		}
	}
}
