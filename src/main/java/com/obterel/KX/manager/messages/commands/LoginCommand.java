/*
 * Handles a login request from a connected device and replies with a result code, a session ID and
 * an encoded settings string. Devices that are not managed or not in mode 1 are refused. SDK
 * connections follow the CLI login state, which can refuse, grant a hub session directly, or fall
 * through to a normal check. Other connections with an empty username either resume the receiver's
 * existing session or log in anonymously with a generated password. Remaining cases go through the
 * SIF's login, with a gate for the RFID username. On success, the user's settings are read,
 * adjusted, merged with global settings and encoded into the response.
 */
package com.obterel.KX.manager.messages.commands;

import java.security.SecureRandom;
import java.util.Random;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.devices.ClientProxyRegistry;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.PropertyMapper;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.session.ManagedSession;

import app.net.AbstractAppConnection;
import app.net.Packet;
import app.net.PacketContext;
import feature.SessionResumeFeature;
import protocol.PacketHandler2;
import client.ClientProxy;
import app.manager.facade.QueryParams;
import app.devicedb.ServiceException;
import app.user.User;
import app.user.UserSettings;

/**
 * The ATEN Protocol 0x0300 "Command: Login" which can be used to
 * log in to the Manager.<br>
 * Below is the SIF method used:
 * <ul>
 *	<li>LoginResult login(String username, String password, String newPassword,
 *      String mode, String ip, String connectionId);
 * </ul>
 */
public class LoginCommand extends PacketHandler2 {
    private static final Logger LOG = Log.getLogger(LoginCommand.class);

    // Incoming ATEN PROTOCOL ID
    public static final int INCOMMAND_ID = 0x0300;
    // Format for Login message
    public static final String FMT_LOGIN = "S32<username>S32<password>";
    // Format for Login response message
    public static final String FMT_LOGIN_RESP = "R2<rc>S32<sessionId>S0";

    // Inputs
    public String username;
    public String password;

    // Values to be used for specialPass
    public static String specialPass = null;
    /**
     * A freshly drawn value whose remainder by this interval is 1 triggers a reseed of seedSource,
     * which is about one draw in 100000. Zero or below disables reseeding.
     */
    private static long reseedInterval = 100000;
    private static Random seedSource = new SecureRandom();
    /**
     * Stays false here, so both halves of the generated password come from seedSource.nextLong()
     * and not from the memory and hash mix.
     */
    private static boolean useMemorySeed = false;
    /**
     * When not null, this is prepended to every generated password. It is never assigned in this
     * class.
     */
    private static String passPrefix;

    /**
     * Class constructor.
     */
    public LoginCommand() {
        super(FMT_LOGIN, FMT_LOGIN_RESP);
        setValidationRequired(false);
    }

    @Override
    public Packet createResponse(PacketContext cntxt) {
        DeviceBase2 device = (DeviceBase2) cntxt.getConnectedDevice();

        // The SDK flag decides the route: the CLI branch below, and the "CLI" instead of "OSD"
        // mode passed to the SIF login.
        boolean fromSdk = ((AbstractAppConnection) cntxt.getConnection()).isFromSdk();
        if (fromSdk && device instanceof ClientProxy) {
            ((ClientProxy) device).onSdkLogin();
        }

        LoginResult loginRes = null;
        ResultCode rc = ResultCode.FAIL;
        // Only managed devices in mode 1 may log in. A null device fails this check and is sent
        // RX_MUST_BE_MANAGED_DESKTOP.
        boolean manained = (device != null && device.isManaged() && device.getMode() == 1);
        if (manained) {
            String ip = cntxt.getConnection().getRemoteAddr();
            String sessionId = null;
            ManagedSession session = null;

            if (fromSdk) {
                ServerMain.getSessionManager().removeCliSessionsByAddr(ip);

                // CLI login state -1 refuses the login outright. State 1 creates a "CLI" session
                // on the client proxy hub with no credential check. Any other state leaves
                // loginRes null, so the username and password are checked by the SIF login below.
                if(ServerMain.getCliLoginState() == -1)
                {
                    rc = ResultCode.OPERATION_NOT_ALLOWED;
                    return createResponse(cntxt, rc);
                }
                else if(ServerMain.getCliLoginState() == 1)
                {
                    rc = ResultCode.SUCCESS;
                    session = ServerMain.getSessionManager()
                            .createLoginSession(ClientProxyRegistry.getHub(),
                                    "CLI",
                                    ip, 0);
                    sessionId = session.getId();
                    loginRes = new LoginResult(rc, sessionId, null);
                    LOG.debug("0x300, login CLI succeeded from {} oldSessionID={} newSessionID={}", ip, device.getSessionId(), sessionId);
                }
            } else {
                // Only non-SDK logins reach here. An empty username from an RxDevice takes the
                // resume or anonymous path.
                if (username.isEmpty() && device instanceof RxDevice) {
                    // Empty username: resume the session or log in without credentials
                    RxDevice rxDevice = (RxDevice)device;
                    // The receiver's session is resumed only when session resume is enabled and
                    // the receiver still holds a session ID. Otherwise an anonymous login is
                    // tried.
                    if (!SessionResumeFeature.isEnabled() || rxDevice.getSessionId() == null) {
                        // When the receiver requires login, username stays empty and loginRes
                        // stays null, so the empty credentials go to the SIF login.
                        if(!rxDevice.isLoginRequired()) {
                            username = ServerMain.getAnonymousUserName();
                            password = "";
                            String pass = "";
                            // Build a random password from two base-36 numbers
                            while (pass == null || pass.length() == 0) {
                                long mem = useMemorySeed ? ((hashCode() ^ Runtime.getRuntime().freeMemory() ^ seedSource.nextInt()) ^ ((long)device.hashCode()) << 32) : seedSource.nextLong();
                                // Makes the value non-negative so it encodes without a minus sign.
                                if (mem < 0) {
                                    mem = -mem;
                                }
                                if (reseedInterval > 0 && mem % reseedInterval == 1) {
                                    LOG.debug("Reseeding {}", this);
                                    // A SecureRandom source is reseeded from 8 bytes of its own
                                    // generateSeed. Any other Random is reseeded from a mix of its
                                    // next value, the clock, the context hash and free memory.
                                    if (seedSource instanceof SecureRandom) {
                                        SecureRandom rnd = (SecureRandom) seedSource;
                                        rnd.setSeed(rnd.generateSeed(8));
                                    } else {
                                        seedSource.setSeed(seedSource.nextLong() ^ System.currentTimeMillis() ^ cntxt.hashCode() ^ Runtime.getRuntime().freeMemory());
                                    }
                                }
                                long loc = useMemorySeed ? ((hashCode() ^ Runtime.getRuntime().freeMemory() ^ seedSource.nextInt()) ^ ((long)cntxt.hashCode()) << 32) : seedSource.nextLong();
                                if (loc < 0) {
                                    loc = -loc;
                                }
                                // Concatenates the two values in base 36. For example, mem 35 and
                                // loc 36 give "z" + "10" = "z10".
                                pass = Long.toString(mem, 36) + Long.toString(loc, 36);
                                if (passPrefix != null) {
                                    pass = passPrefix + pass;
                                }
                            }
                            // specialPass is a public static field, so it holds the password of
                            // the most recent anonymous login across all instances.
                            specialPass = pass;
                            password = specialPass;
                        }
                    } else {
                        // Session resumed
                        rc = ResultCode.SUCCESS;
                        loginRes = new LoginResult(rc, rxDevice.getSessionId(), null);
                        LOG.debug("0x300, Manager asked session resumed to RX {}, sessionID:{}", ip, rxDevice.getSessionId());
                        session = (ManagedSession) ServerMain.getSessionManager().getSession(rxDevice.getSessionId());
                        if (session != null) {
                            // Setting the maximum inactive interval to 0 is applied to the resumed
                            // session before the login state is reset.
                            session.setMaxInactiveInterval(0);
                            // The receiver's login state is set to 0 only when it is still among
                            // the active connections.
                            if (ServerMain.getSessionRegistry().getConnection(rxDevice.getId()) != null) {
                                rxDevice.setLoginState(0);
                            }
                        }
                    }
                } else if (!username.isEmpty()) {
                    // A named login clears any anonymous password left from an earlier login.
                    specialPass = null;
                }
            }

            // Still null here for a normal login, an anonymous login, a receiver that requires
            // login, or an SDK login whose CLI state is neither -1 nor 1.
            if (loginRes == null) {
                try {
                    boolean checkOk = true;
                    // The RFID username is refused unless a non-empty password comes from a
                    // transmitter whose RFID option is 1, or is 2 with RFID login enabled in the
                    // global settings. A refusal leaves loginRes null and rc FAIL.
                    if (username.equals("@-ATENRFID-@")) {
                        checkOk = false;
                        if (password.length() > 0 && device instanceof TransmitterDevice) {
                            TransmitterDevice tDevice = (TransmitterDevice) device;
                            if (tDevice.getRfIdOption() == 1) {
                                checkOk = true;
                            } else if (tDevice.getRfIdOption() == 2) {
                                if (ServerMain.getGlobalSettings().getRfidLoginEnable()) {
                                    checkOk = true;
                                }
                            }
                        }
                    }

                    if (checkOk) {
                        loginRes = getSIF().login(username, password, null,
                                fromSdk ? "CLI" : "OSD",
                                ip, device.getId());
                        rc = loginRes.getRc();
                        if (rc == ResultCode.SUCCESS) {
                            LOG.debug("0x300, user({}) login succeeded from {} sessionID:{}", username, ip, loginRes.getSessionId());
                            // The credentials checked here are the values after the anonymous path
                            // may have replaced them. A transmitter completes its upgrade, and any
                            // other device is treated as a receiver and notified of the
                            // credentials.
                            if (!fromSdk && !username.isEmpty() && !password.isEmpty()) {
                                if (device instanceof TransmitterDevice) {
                                    TransmitterDevice tDevice = (TransmitterDevice) device;
                                    tDevice.completeUpgrade();
                                } else {
                                    RxDevice rxDevice = (RxDevice) device;
                                    ServerMain.getDeviceManager().loginRelatedReceivers(rxDevice, username, password);
                                }
                            }
                        }
                    }
                } catch (ManagerException mgrexp) {
                    rc = mgrexp.getResultCode();
                }
            }

            // An expired password still counts as a successful login, so the session ID and
            // settings are sent for both SUCCESS and USER_PASSWORD_EXPIRED.
            if (loginRes != null && (rc == ResultCode.SUCCESS || rc == ResultCode.USER_PASSWORD_EXPIRED)) {
                // login succeeded, send the session ID and the user preferences
                sessionId = loginRes.getSessionId();
                QueryParams params;
                // A session already exists for CLI and resumed logins. For SIF logins it is looked
                // up by the returned ID.
                if (session == null) {
                    session = (ManagedSession) ServerMain.getSessionManager().getSession(sessionId);
                }

                if (session != null) {
                    ServerMain.getDeviceManager().attachSessionIfAbsent(device, session);
                    User usr = session.getLoginUser();
                    // Without a login user, nothing is built and the code falls through to a plain
                    // result response carrying rc.
                    if (usr != null) {
                        try {
                            UserSettings usrPrefs = getSIF().getUserSettings(sessionId, usr.getId());
                            if (usrPrefs == null) {
                                // With no stored settings, params starts empty, and userType and
                                // username are not added.
                                params = new QueryParams();
                            } else {
                                params = usrPrefs.toQueryParams(null, new String[] { "cckmLogoutTimeout" });
                                params.put("userType", Integer.toString(session.getUserType()));
                                params.put("username", usr.getName());
                            }

                            // Set tagAlwaysOn and TagDuration function
                            if (params.get("tagDuration") != null) {
                                try {
                                    String tagDuration = params.get("tagDuration");
                                    // The value "251" means always-on. tagDuration is changed to
                                    // "30" and TagAlwaysOn gets "251". Any other value, such as
                                    // "120", is copied into TagAlwaysOn as it is.
                                    if (tagDuration.equals("251")) {
                                        // Always On Mode
                                        params.put("tagDuration", "30");
                                        params.put("TagAlwaysOn", "251");
                                    } else {
                                        params.put("TagAlwaysOn", tagDuration);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Merge the global settings
                            QueryParams strings = ServerMain.getDbEntry(null).getSettings();
                            // The global settings from the database entry are merged into the
                            // user's settings before encoding.
                            QueryParams.merge(params, strings);

                            String propStr = params.toEncodedString((PropertyMapper) null);
                            System.err.println("   CmdLogin: user(" + username + ") rc=" + rc + " pptsStr=" + propStr);
                            // The response follows FMT_LOGIN_RESP: the numeric result code, the
                            // session ID, and the encoded settings string.
                            return getOutputMatcher().build(cntxt.getResponseCmd(), new Object[] {rc.getValue(), sessionId, propStr});
                        } catch (ServiceException ex) {
                            ex.printStackTrace();
                            // A settings failure keeps the login but replies with the exception's
                            // code and no session ID.
                            rc = ex.getResultCode();
                        } catch (ManagerException mgrexp) {
                            rc = mgrexp.getResultCode();
                        }
                    }
                } else {
                    // When no session can be found for the returned ID, the reply is
                    // UNEXPECTED_FATAL_ERROR.
                    rc = ResultCode.UNEXPECTED_FATAL_ERROR;
                }

                LOG.debug("0x300, Login success, but user preferences cannot be retrieved {}", ip);
                return createResponse(cntxt, rc);
            }

            LOG.debug("0x300, Login failed from {}, ErrorCode = {}", ip, rc);
            return createResponse(cntxt, rc);
        } else {
            LOG.debug("0x300, Device to login is not managed or is not desktop {}", device != null? device.getId(): "");
            return createResponse(cntxt, ResultCode.RX_MUST_BE_MANAGED_DESKTOP);
        }
    }
}
