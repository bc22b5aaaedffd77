/*
 * Handles an SDK login tied to a ticket. It wraps the connected ClientProxy and the ticket's hex
 * string in a new ProxyReceiver, logs in with client type "Viewer", and attaches the resulting
 * session to that receiver. On SUCCESS or USER_PASSWORD_EXPIRED, the reply echoes ticketId and
 * carries the session id plus encoded user settings. Those settings include an allowedAccessRight
 * derived from the user's permission on the proxy's host device and the proxy's access state.
 * Every other outcome returns a short reply with rc and the ticketId.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.ConnectRelationManager;
import com.obterel.KX.manager.devices.PropertyMapper;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.session.ManagedSession;
import app.devicedb.ServiceException;
import app.manager.facade.QueryParams;
import app.net.AbstractAppConnection;
import app.net.Packet;
import app.net.PacketContext;
import client.ClientProxy;
import client.ProxyReceiver;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import protocol.PacketHandler2;
import app.user.User;
import app.user.UserSettings;
import encoding.StringUtils2;

public class LoginWithTicket extends PacketHandler2 {
	public static final int INCOMMAND_ID = 0x0330;
	
	private static final Logger log = Log.getLogger(LoginWithTicket.class);
	
	public String username;
	public String password;
	public byte[] ticketId;

	/**
	 * The names in angle brackets match the public fields. The response slots line up with rc, the
	 * echoed ticketId, the session id and the query string.
	 */
	public static final String FMT_LOGIN_EXT = "S32<username>S32<password>D16<ticketId>";
	public static final String FMT_LOGIN_EXT_RESP = "R2<rc>D16<ticketId>S32<sessionId>S0";

	public LoginWithTicket() {
		super(FMT_LOGIN_EXT, FMT_LOGIN_EXT_RESP);
		setValidationRequired(false);
	}
	
	@Override
	public Packet createResponse(PacketContext context) {
		DeviceBase2 dev = (DeviceBase2) context.getConnectedDevice();
		
		AbstractAppConnection connection = (AbstractAppConnection) context.getConnection();
		// Non-SDK connections are refused with UNEXPECTED_FATAL_ERROR. Past this check, the
		// connected device is cast to ClientProxy.
		if (!connection.isFromSdk()) {
			return createResponse(context, ResultCode.UNEXPECTED_FATAL_ERROR, ticketId);
		}
		
		ClientProxy clientProxy = (ClientProxy) dev;
		// The ticket bytes are turned into a hex string and given to the new ProxyReceiver along
		// with the proxy. That receiver, not the proxy, becomes the device used for login and
		// session attachment.
		String tkStr = StringUtils2.toHexString(ticketId);
		ProxyReceiver txHost = new ProxyReceiver(clientProxy, tkStr);
		DeviceBase2 connectedDevice = txHost;
		LoginResult lr = null;
		ResultCode rc = ResultCode.FAIL;
		String remoteAddr = context.getConnection().getRemoteAddr();
		ManagedSession session = null;
		
		// Create and validate the credentials
		if (lr == null) {
			try {
				// login gets the ProxyReceiver's id, so the session is tied to the per-ticket
				// receiver.
				lr = getSIF().login(username, password, null, "Viewer", remoteAddr, connectedDevice.getId());
				rc = lr.getRc();
				if(rc == ResultCode.SUCCESS)
					log.debug("0x330, login succeeded from {}", remoteAddr);
			} catch (ManagerException e) {
				rc = e.getResultCode();
			}
		}

		if (lr != null && (rc == ResultCode.SUCCESS || rc == ResultCode.USER_PASSWORD_EXPIRED)) {
			String newSessionId = lr.getSessionId();
			
			// look up the session created by the login
			if (session == null)
				session = (ManagedSession) ServerMain.getSessionManager().getSession(newSessionId);
			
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
							qp = settings.toQueryParams(null, new String[]{"cckmLogoutTimeout"});
							qp.put("userType", Integer.toString(session.getUserType()));
							qp.put("username", u.getName());

							// rights is the user's permission on the proxy's host device.
							// cckmRights is shifted right by one before the AND, so bit n of
							// userRights needs bit n+1 of cckmRights. Example: cckmRights 0b110
							// becomes 0b011, and ANDed with rights 0b011 it gives 0b011.
							int rights = ServerMain.getDeviceManager().getUserPerm(u, clientProxy.getHostDevice().getId());
							int cckmRights = ConnectRelationManager.getInstance().getAccessState(clientProxy.getId());	
							int userRights = (cckmRights >> 1) & rights;
							// When any right remains, userRights is replaced by the first positive
							// supported mode that shares a bit with it. Example: userRights 0b011
							// with modes {4, 2, 1} yields 2. If no mode matches, the combined mask
							// is kept.
							if (userRights > 0) {
								byte[] modesSupported = ServerMain.getGlobalSettings().getTxClientAccessModeArray();
								// pick the first supported mode that the user is allowed
								for (int i = 0; i < modesSupported.length; i++) {
									if (modesSupported[i] > 0 && (userRights & modesSupported[i]) != 0) {
										userRights = modesSupported[i];	
										break;
									}
								}
							}
							// allowedAccessRight is added only when user settings exist.
							qp.put("allowedAccessRight", Integer.toString(userRights));
						}

						QueryParams.merge(qp, ServerMain.getDbEntry(null).getParams());
						
						String query = qp.toEncodedString((PropertyMapper) null);
						// The session id is stored on the ProxyReceiver only on the full-success
						// path, after the query string is built.
						txHost.setSessionId(newSessionId);
						return getOutputMatcher().buildPacket(context.getResponseCmd(),
								new Object[]{rc.getValue(), ticketId, newSessionId, query});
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
			
			log.debug("0x330, Login success, but user preferences cannot be retrieved {}", remoteAddr);
			// Any failure after a successful login still echoes ticketId, so the client can match
			// the reply to its request.
			return createResponse(context, rc, ticketId);
		} else {
			log.debug("0x330, Login failed from {}, ErrorCode = {}", remoteAddr, rc);
			return createResponse(context, rc, ticketId);
		}
	}
}
