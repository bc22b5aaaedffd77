/*
 * Models a receiver device. It holds the transmitter addresses, the stream and login settings,
 * monitor data taken from EDID, multi-monitor workspace state and per-target access entries, and
 * turns connection requests into command objects sent through the inherited peer. Each connect
 * path first asks SessionRules about the location. It then either records a ConnectionSnapshot and
 * uses ConnectTargetCommand or ConnectLayoutCommand, or clears the snapshot and uses
 * ConnectTargetSimpleCommand. redoLastConnection and reconnectTo replay that snapshot, so they act
 * only after a recording connect call. updateEdid feeds edidMode and getMonitorSize, and a session
 * id change resets the payload cache that updateCachedPayload compares against.
 */
package com.obterel.KX.manager.devices;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonView;

import util.StringUtil;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.messages.commands.ConnectLayoutCommand;
import com.obterel.KX.manager.messages.commands.ConnectTargetCommand;
import com.obterel.KX.manager.messages.commands.ConnectTargetSimpleCommand;
import com.obterel.KX.manager.messages.commands.DataBlockCommand;
import com.obterel.KX.manager.messages.commands.GroupLoginCommand;
import com.obterel.KX.manager.messages.commands.SessionStringCommand;
import com.obterel.KX.manager.messages.commands.TxAlarmCommand;
import com.obterel.KX.manager.session.SessionRules;
import app.display.MonitorSize;
import geometry.SessionState;
import app.layout.TargetResolution;
import app.layout.WallParams;

public class RxDevice extends DeviceBase2 implements DeviceCommandHandler, IdentifiedEntity
{

	/**
	 * Transmitter addresses per stream kind. The long constructors fill the first three from ip4,
	 * ip6 and description in that order, and isSettingsEqual compares all four.
	 */
	private String txVideoIP = "";
	private String txAudioIP = "";
	private String txUsbIP = "";
	private String txRsIP = "";
	/**
	 * Bit set built by updateEdid: the incoming control mode with 0x08 and 0x10 forced on, each
	 * cleared again when the matching output reports an EDID.
	 */
	private byte edidMode = 0;
	/**
	 * Parsed EDID of the first and second video output; null when that output reported none, and
	 * the second one is also null whenever isDualVideo() is false.
	 */
	private EdidParser videoEdid;
	private EdidParser dualVideoEdid;
	private int rxVm = 0;
	private boolean usbSecure;
	private boolean loginRequired;
	private byte perm = 0;
	private int latencySel = 0;

	private int devTxTagEn = -1;
	/**
	 * Settings of the second network port, kept like the first port's in DeviceComparable and
	 * stored in the ipDhcp1..reMd columns of the receiver property row.
	 */
	private boolean resetDefaultFlag;
	private boolean dhcp1Flag = true;
	private String ip1Addr = "";
	private String net1mask = "";
	private String g1w = "";
	private int reMd;
	public final static int STREAM_VIDEO 	= 0x01;
	public final static int STREAM_USB 		= 0x04;

	/**
	 * Stream launch in progress for this receiver; appendTargetDescription reads it on another
	 * RxDevice to label the target it is connecting to.
	 */
	private com.obterel.KX.manager.session.StreamLaunch connecting;
	@JsonView(ConnectedView.class)
	public com.obterel.KX.manager.session.StreamLaunch getConnecting() {
	  return connecting;
	}
	private boolean connectedToSource = false;

	@JsonView(ConnectedView.class)
	public boolean isConnectedToSource() {
          return connectedToSource;
        }

        public void setConnectedToSource(boolean stbpsrc) {
          this.connectedToSource = stbpsrc;
        }

  /**
   * Stores a new StreamLaunch built from the argument rather than the caller's object; null clears
   * the field.
   */
  public void setConnecting(com.obterel.KX.manager.session.StreamLaunch launch) {
	  this.connecting = launch == null ? null : new com.obterel.KX.manager.session.StreamLaunch(launch);
	}

    /**
     * Last payload accepted by updateCachedPayload; null means the next call always reports a
     * change.
     */
    private byte[] cachedPayload = null;

	/**
	 * ip4, ip6 and description are stored as the video, audio and USB transmitter addresses; the
	 * login flag is taken as given.
	 */
	public RxDevice(String sessionId, String name, String status, String locationId, int levelNum, String modelNum, int typeNum, int deviceType, String mac, String ip4, String ip6,
			String description, boolean loginRequired )
	{
		super(sessionId, name, status, locationId, TypeCodes.getDeviceType(deviceType), levelNum, modelNum, typeNum, mac);
		this.setTxVideoIP(ip4);
		this.setTxAudioIP(ip6);
		this.setTxUSBIP(description);
		this.loginRequired = loginRequired;
	}
	
	/**
	 * Same mapping as above, but the login flag is read from the system configuration.
	 */
	public RxDevice(String sessionId, String name, String status, String locationId, int levelNum, String modelNum, int typeNum, int deviceType, String mac, String ip4, String ip6,
			String description )
	{
		super(sessionId, name, status, locationId, TypeCodes.getDeviceType(deviceType), levelNum, modelNum, typeNum, mac);
		this.setTxVideoIP(ip4);
		this.setTxAudioIP(ip6);
		this.setTxUSBIP(description);
		refreshLoginRequired();
	}

	/**
	 * Login state reported for a resumed session; takes the same path as applyState.
	 */
	public void setLoginState(int state) {
	  applyState(state);
	}

	/**
	 * Tells the receiver that the list of the given kind changed (ChangeNotify type, e.g. 5 for
	 * the VMCN list), so it asks for the list again.
	 */
	public void poll(int changeType) {
	  sendCommand(changeType);
	}

	/**
	 * Sends a connection control (RxControl command as action code, e.g. 5 to confirm a reported
	 * connection) for the target on a worker thread, the same way sendToDevice hands a request to
	 * the receiver.
	 */
	public void sendControl(RxControl control, DeviceTarget target) {
	  ServerMain.dispatchTask(new ExecuteTask(deviceManager, control, this, target));
	}

	/**
	 * Reads the receiver's reported properties and state again; FAIL when it gives no answer.
	 */
	public ResultCode queryStatus() {
	  return fetchProperties(true) != null ? ResultCode.SUCCESS : ResultCode.FAIL;
	}

	public void refreshLoginRequired() {
	  loginRequired = ServerMain.getGlobalSettings().isRxLoginRequired();
	}

	/**
	 * Takes the receiver-login flag from the global settings again; a state above 0 also stores
	 * the receiver through the device manager.
	 */
	public void applyState(int state) {
	  refreshLoginRequired();
	  if (state > 0) ServerMain.getDeviceManager().saveDevice(this);
	}

	/**
	 * Rebuilds the list of targets this receiver's session may reach and sends it to the device,
	 * trying up to retries times while the send fails.
	 */
	public void retry(int retries) {
	  DeviceTarget[] targets = ServerMain.getDeviceManager().getAccessibleTargets(getId(), getSessionId(), "Retry");
	  setTargetAccessList(targets);
	  for (int i = 0; i < retries; i++) {
	    if (sendBatch(targets) == ResultCode.SUCCESS) break;
	  }
	}

	public RxDevice(DeviceConfig origin)
	{
		super(origin);
		refreshLoginRequired();
	}

	/**
	 * Copies the fields that isSettingsEqual compares, plus connecting (same reference) and
	 * mrMaxConnectNum. EDID state, perm, the other mr* fields, the snapshot, the cache and the
	 * target access arrays start at their defaults.
	 */
	public RxDevice(RxDevice origin)
	{
		super(origin);
		this.txVideoIP = origin.txVideoIP;
		this.txAudioIP = origin.txAudioIP;
		this.txUsbIP = origin.txUsbIP;
		this.txRsIP = origin.txRsIP;
		this.loginRequired = origin.loginRequired;
		this.rxVm = origin.rxVm;
		this.usbSecure = origin.usbSecure;
		this.loginRequired = origin.loginRequired;
		this.connecting = origin.connecting;
		this.latencySel = origin.latencySel;
		this.devTxTagEn = origin.devTxTagEn;
		this.mrMaxConnectNum = origin.mrMaxConnectNum;

	}
	
  /**
   * Compares only the editable receiver settings; fields of the base class are left to compareTo.
   * equalsSafe treats two null addresses as equal.
   */
  public boolean isSettingsEqual(RxDevice lastRx) {
    boolean bEq = loginRequired == lastRx.loginRequired;
    bEq = bEq && rxVm == lastRx.rxVm;
    bEq = bEq && usbSecure == lastRx.usbSecure;
    
    bEq = bEq && util.StringUtil.equalsSafe(txVideoIP, lastRx.txVideoIP);
    bEq = bEq && util.StringUtil.equalsSafe(txAudioIP, lastRx.txAudioIP);
    bEq = bEq && util.StringUtil.equalsSafe(txUsbIP, lastRx.txUsbIP);
    bEq = bEq && util.StringUtil.equalsSafe(txRsIP, lastRx.txRsIP);
    bEq = bEq && util.StringUtil.equalsSafe(latencySel, lastRx.latencySel);

    bEq = bEq && util.StringUtil.equalsSafe(devTxTagEn, lastRx.devTxTagEn);
    bEq = bEq && util.StringUtil.equalsSafe(mrMaxConnectNum, lastRx.mrMaxConnectNum);

    return bEq;
  }

  /**
   * ORs 0x40000000 into the base compareTo result when settings differ, so callers can test that
   * bit on its own; e.g. a base result of 0x2 with a changed latency gives 0x40000002.
   */
  public int compareSettings(RxDevice another)
  {
    int r = 0;
    r = compareTo(another);
    if (isSettingsEqual(another) == false)
    {
    	r |= 0x40000000;
    }

    return r;
  }

  @Override
  public ResultCode execute(DeviceProperties props, DeviceTarget target)
	{
	  // When the location allows sessions, a null target fails early and a snapshot is kept for
	  // redo; otherwise the snapshot is dropped and the simple command receives the target as is.
	  if (SessionRules.isSessionAllowed(props.getLocationId())) {
	    if (target == null) return ResultCode.TARGET_DOES_NOT_EXIST;

            // Recorded before the command is sent, so the snapshot stays even when the command
            // returns a failure code.
            lastConnection = new ConnectionSnapshot(props, target);

            return new ConnectTargetCommand(peer).connectTarget(props, target);
	  } else {
	    lastConnection = null;
	    return new ConnectTargetSimpleCommand(peer).connectTarget(props, target);
	  }
	}

	/**
	 * Same branching as execute, but the allowed branch requests the target with per-stream
	 * options. The int options are narrowed to byte, so only the low 8 bits travel; e.g. 0x13e is
	 * sent as 0x3e.
	 */
	public ResultCode connectWithStreams(DeviceProperties props, DeviceTarget config, int videoOpt, int audioOpt, int usbOpt)
  {
    if (SessionRules.isSessionAllowed(props.getLocationId())) {
      if (config == null) return ResultCode.TARGET_DOES_NOT_EXIST;

      lastConnection = new ConnectionSnapshot(props, config);

      return new ConnectTargetCommand(peer).requestTarget4MR(props, config, (byte)videoOpt, (byte)audioOpt, (byte)usbOpt);
    } else {
      lastConnection = null;
      return new ConnectTargetSimpleCommand(peer).connectTarget(props, config);
    }
  }

  /**
   * The allowed branch records no snapshot, so whatever snapshot an earlier call left stays in
   * place for redoLastConnection.
   */
  public ResultCode connectWithTarget(DeviceProperties props, app.vm.DeviceConfig config, int videoOpt, int audioOpt, int usbOpt)
  {
    if (SessionRules.isSessionAllowed(props.getLocationId())) {
      if (config == null) return ResultCode.TARGET_DOES_NOT_EXIST;

      return new ConnectTargetCommand(peer).connectVmcn(
                  props, config, (byte)videoOpt, (byte)audioOpt, (byte)usbOpt);
    } else {
      lastConnection = null;
      return new ConnectTargetSimpleCommand(peer).connectConfig(props, config);
    }
  }

  /**
   * Builds fresh properties with location 3, the given mode and the username as name. It drops the
   * snapshot, so a later redoLastConnection does nothing until another recording connect.
   */
  public ResultCode sendPassword(String deviceId, DeviceTarget target, byte mode, String username, Byte perms)
	{
      lastConnection = null;

      DeviceProperties props = new DeviceProperties();
      props.setLocationId(Integer.valueOf(3));
      props.setModeValue(mode);
      props.setName(username);
      return new ConnectTargetSimpleCommand(peer).connectTarget(props, target);
	}

  public ResultCode sendLoginRequired(boolean loginRequired, String account)
	{
	  // Code 2 when login is required, 1 when it is not.
	  return new SessionStringCommand(peer).send(loginRequired ? 2 : 1, account);
	}

	/**
	 * Snapshot of the last recorded connection. It is null before any connect and after a
	 * simple-command path or sendPassword; redoLastConnection and reconnectTo do nothing while it
	 * is null.
	 */
	private ConnectionSnapshot lastConnection = null;

	public ResultCode connectWithFlags(DeviceProperties props, DeviceTarget config, WallParams values, SessionState unit, SessionState region)
	{
          // Always records a snapshot with the layout values and session states, without a
          // SessionRules check.
          lastConnection = new ConnectionSnapshot(props, config, values, unit, region);
          return new ConnectLayoutCommand(peer).connectWithLayout(props, config, values, unit, region);
	}

	public ResultCode connectStub(DeviceProperties props, DeviceTarget config, TargetResolution resolution) {
          return ResultCode.SUCCESS;
	}

	/**
	 * Serialized names of this class's own properties. ALLOWED_PROPERTIES2 adds the base names A,
	 * and EXTENDED_PROPERTIES further adds the base names C; getAllowedProperties returns only the
	 * former.
	 */
	public final static String PROPERTY_NAMES[] = new String[] { "TxVideoIP", "TxAudioIP", "TxUSBIP", "TxRSIP",
									"RxVM",
                                                                        "USBSecure",
	    "LatencySel",
	    "DevTXTagEn",
	                                        "MirrorOutput",
	    "ScrLay",
	    "ScrRot"
									};
	public static final PropertyMapper ALLOWED_PROPERTIES2 = new PropertyMapper(RxDevice.class,
				StringUtil.concatArrays(PROPERTY_NAMES, DeviceBase2.PROPERTY_NAMES_A));
	public static final PropertyMapper EXTENDED_PROPERTIES = new PropertyMapper(RxDevice.class,
			StringUtil.concatArrays(ALLOWED_PROPERTIES2.getNames(), DeviceBase2.PROPERTY_NAMES_C));


	public String getTxVideoIP() {
		return txVideoIP;
	}

	public void setTxVideoIP(String txVideoIP) {
		this.txVideoIP = txVideoIP;
	}

	public String getTxAudioIP() {
		return txAudioIP;
	}

	public void setTxAudioIP(String txAudioIP) {
		this.txAudioIP = txAudioIP;
	}

	public String getTxUSBIP() {
		return txUsbIP;
	}

	public void setTxUSBIP(String txUsbIP) {
		this.txUsbIP = txUsbIP;
	}

	public String getTxRSIP() {
		return txRsIP;
	}

	public void setTxRSIP(String txRsIP) {
		this.txRsIP = txRsIP;
	}

	public int getRxVM() {
		return rxVm;
	}

	public void setRxVM(int rxVm) {
		this.rxVm = rxVm;
	}

	public boolean isLoginRequired() {
		return loginRequired;
	}

	public void setLoginRequired(boolean loginRequired) {
		this.loginRequired = loginRequired;
	}

	public boolean isResetDefaultFlag() {
		return resetDefaultFlag;
	}

	public void setResetDefaultFlag(Boolean v) {
		resetDefaultFlag = v;
	}

	public boolean isDhcp1Flag() {
		return dhcp1Flag;
	}

	public void setDhcp1Flag(Boolean v) {
		dhcp1Flag = v;
	}

	public String getIp1Addr() {
		return ip1Addr;
	}

	public void setIp1Addr(String v) {
		ip1Addr = v;
	}

	public String getNet1mask() {
		return net1mask;
	}

	public void setNet1mask(String v) {
		net1mask = v;
	}

	public String getG1w() {
		return g1w;
	}

	public void setG1w(String v) {
		g1w = v;
	}

	public int getReMd() {
		return reMd;
	}

	public void setReMd(Integer v) {
		reMd = v;
	}

	public boolean isUSBSecure() {
		return usbSecure;
	}

	public void setUSBSecure(boolean usbSecure) {
		this.usbSecure = usbSecure;
	}

	public boolean isLogined() {
		// Requires both power and a session id; a powered receiver without a session is not logged
		// in.
		return isPowerOn() && getSessionId() != null;
	}

	public void setLatencySel(int latency) {
		latencySel = latency;
	}

	public int getLatencySel() {
		return latencySel;
	}
	public void setDevTXTagEn(int devTxTagEn) {
		this.devTxTagEn = devTxTagEn;
	}
	public int getDevTXTagEn() {
		return devTxTagEn;
	}

	@JsonIgnore
	@Override
	public void setSessionId(String id) {
	  super.setSessionId(id);
	  // A new session must resend its payload, so the cache is cleared and the next
	  // updateCachedPayload returns true.
	  this.cachedPayload = null;
	}

	public void sendDisplayCommand(int unitAddr, ConnectNode topologyNode)
	{
		new com.obterel.KX.manager.messages.commands.ScreenLayoutCommand(getPeer()).setLayout(unitAddr, topologyNode);
	}

	@JsonIgnore
	public void updateEdid(byte RxCtrlMode, byte[] edid, byte[] edid1)
	{
		// The previous mode and parsers are kept so the change event can carry the old EDIDs next
		// to the new ones on this device.
		final byte LAST_EDID_MODE = this.edidMode;
		EdidParser lastVideoEdid = this.videoEdid;
	    EdidParser lastDualVideoEdid = this.dualVideoEdid;
	    // 0x08 / 0x10 stay set while video output 0 / 1 has no EDID
	    byte b = (byte)(RxCtrlMode | 0x18);
		// A first byte of 0xff marks an absent EDID. edid must hold at least one byte; edid1 is
		// read only when isDualVideo() is true.
		videoEdid = ((edid[0] & 0xff) != 0xff) ? new EdidParser(edid) : null;
		if (videoEdid  != null)
		{
			b &= ~8;
		}
		dualVideoEdid = (isDualVideo() && (edid1[0] & 0xff) != 0xff) ? new EdidParser(edid1) : null;
		if (dualVideoEdid != null)
		{
			b &= ~0x10;
		}
		// Example: control mode 0x01 gives 0x19; a valid first EDID clears 0x08 for 0x11, and on a
		// single-output receiver 0x10 stays set.
		this.edidMode = b;
		
		ServerMain.getDeviceManager().refreshDisplay(getId());

		ServerMain.getMessageBus().enqueue(new app.event.EdidChangeEvent(this, lastVideoEdid, lastDualVideoEdid));
	}

	public byte getEdidMode() {
		return edidMode;
	}

	@JsonIgnore
	public MonitorSize[] getMonitorSize() {
	    int cntMonitor = 0;
		// One slot per output. A slot stays null when its output has no EDID, so callers must
		// check each entry.
		MonitorSize monitorSz[] = isDualVideo() ? new MonitorSize[2] : new MonitorSize[1];
		if (videoEdid != null) {
			monitorSz[0] = new MonitorSize(videoEdid.getImageWidth(), videoEdid.getImageHeight());
			cntMonitor ++;
		}
		if (isDualVideo() && dualVideoEdid != null) {
		    monitorSz[1] = new MonitorSize(dualVideoEdid.getImageWidth(), dualVideoEdid.getImageHeight());
		    cntMonitor ++;
		}

		// The diagnostics sit in try blocks so a failure while formatting or printing never keeps
		// the sizes from being returned.
		try {
			String sView = " RX getMonitorSize() IP:" + getIpStr();
			sView += " max monitor Num = " + monitorSz.length;
			sView += " plugin Num=" + cntMonitor;
			sView += String.format(" edidMode=0x%02X", this.edidMode);
			System.err.println(sView);
		} catch (Exception e){};
		for (int ii=0; ii<monitorSz.length; ii++) {
	        if (monitorSz[ii] != null) {
	            try {System.err.println("           IP:" + getIpStr() + " index:" + ii + " monitor Size = " + monitorSz[ii].getWidth() + " x " + monitorSz[ii].getHeight());} catch (Exception e){};
	        }
		}

		return monitorSz;
	}

  @Override
  @JsonView(ConnectedView.class)
	public byte getPerm() { return perm; }
	public void setPerm(byte perm) { this.perm = perm; }


	public static final int
      ACCESS_NONE    = 0,
      ACCESS_VIEW    = 1,
      ACCESS_CONTROL = 2;

  @JsonIgnore
	public String getAltDesc()
	{
		// Prefixes the description with the device list's info text in parentheses when that text
		// is not empty; e.g. info "A1" and description "desk" give "(A1)desk".
		String infoDevice = ServerMain.getDeviceManager().getDeviceInfoText(this);
		if (!util.StringUtil.isEmpty(infoDevice)) {
			return "(" + infoDevice + ")" + getDescription();
		}
		return getDescription();
	}
	
	@JsonIgnore
	@Override
	public PropertyMapper getAllowedProperties() {
		return ALLOWED_PROPERTIES2;
	}
	
	/**
	 * Rebuilds properties from the snapshot and replays the same kind of call: a plain snapshot
	 * goes through execute, a layout snapshot through connectWithFlags with the stored layout.
	 */
	public void redoLastConnection(int streamEn)
	{
		if (lastConnection != null) 
		{
			DeviceProperties props = new DeviceProperties();
			props.setName(lastConnection.deviceName);
			props.setModeValue(lastConnection.mode);
			props.setAccessMode(lastConnection.accessMode);
			props.setLocationId(Integer.valueOf(lastConnection.locationId));
			props.setFlags(DeviceManager.FLAG_17);
			props.setDescription(lastConnection.deviceId);
			
			if (lastConnection.state == ConnectionSnapshot.STATE_PENDING)
			{
				System.err.println("redoLastConnection ----id:" + lastConnection.device.getId()
                    + " connMode:0x" + Integer.toHexString(lastConnection.accessMode.getModeBits())
                    + " streams:0x" + Integer.toHexString(lastConnection.mode)
				    );
				// With streamEn 1 the mode is forced to 62. The snapshot itself is changed, so
				// later replays keep 62 even without streamEn.
				if (streamEn==1 && lastConnection.mode != 62) {
					System.err.println("redoLastConnection ----set streams: => 0x3e");
					lastConnection.mode = 62;
					props.setModeValue(lastConnection.mode);
				}

				// execute records a fresh snapshot from these props when the location is allowed,
				// replacing the one just replayed.
				execute(props, lastConnection.device);
			}
			else if (lastConnection.state == ConnectionSnapshot.STATE_ACTIVE)
			{
				connectWithFlags(props, lastConnection.device,
						lastConnection.connectionInfo, lastConnection.primaryStatus, lastConnection.secondaryStatus);
			}
		}
	}
	
	public void rememberConnection(DeviceProperties props, DeviceTarget config)
	{
		// Replaces the snapshot only when there is none, the target id differs or it has expired,
		// so repeated calls for the same target keep the older snapshot. config must not be null.
		if (lastConnection == null || !util.StringUtil.equalsSafe(lastConnection.device.getId(), config.getId()) || lastConnection.isExpired()) {
			// memorize for redoLastConnection()
			lastConnection = new ConnectionSnapshot(props, config);
		}
	}
	
	@JsonIgnore
	public String getLastConnectedTargetId()
	{
		if (lastConnection != null && lastConnection.device != null) {
			return lastConnection.device.getId();
		}
		return null;
	}
	
	/**
	 * Like redoLastConnection, but it aims the stored settings at a different target, sets FLAG_18
	 * and never overrides the mode.
	 */
	public void reconnectTo(DeviceTarget target)
	{
		if (lastConnection != null)
		{
			DeviceProperties props = new DeviceProperties();
			props.setAccessMode(lastConnection.accessMode);
			
			props.setModeValue(lastConnection.mode);
			props.setName(lastConnection.deviceName);
			props.setLocationId(Integer.valueOf(lastConnection.locationId));
			props.setFlags(DeviceManager.FLAG_18);
			props.setDescription(lastConnection.deviceId);
			if (lastConnection.state == ConnectionSnapshot.STATE_PENDING)
			{
				execute(props, target);
			}
			else if (lastConnection.state == ConnectionSnapshot.STATE_ACTIVE)
			{
				connectWithFlags(props, target,
						lastConnection.connectionInfo, lastConnection.primaryStatus, lastConnection.secondaryStatus);
			}
		}
	}

	public ResultCode sendFirmwareData(byte[] rxFw, String fwVersion, String fwName)
	{
		return new GroupLoginCommand(peer).send(rxFw, fwVersion, fwName);
	}

	public ResultCode getEdidOptions(String rxId)
	{
		return new TxAlarmCommand(peer).send(rxId);
	}

	/**
	 * Returns true when the payload differs from the cached one and stores a copy. A null payload
	 * with a filled cache clears it and returns false, so the next call returns true. Equal-length
	 * arrays are compared byte by byte; a length change always counts as a change.
	 */
	public boolean updateCachedPayload(byte[] payload)
	{
	  boolean changed = false;
	  if (this.cachedPayload == null) {
	    changed = true;
	  } else if (payload == null) {
	    this.cachedPayload = null;
	  } else if (this.cachedPayload.length == payload.length) {
	    for (int i=0; i<payload.length; i++) {
	      if (this. cachedPayload[i] != payload[i]) {
	        changed = true;
	        break;
	      }
	    }
	  } else {
	    changed = true;
	  }

	  if (changed) {
	    // A clone is cached, so later edits to the caller's array are still detected on the next
	    // call.
	    this.cachedPayload = payload == null ? null : payload.clone();
	  }
	  return changed;
	}
	public void resetCachedPayload()
	{
	  this.cachedPayload = null;
	}

	/**
	 * Disabling drops the old array, but the array is then rebuilt for nLen entries, so it is
	 * never null after this call; null ids give an empty array. Existing entries are reused when
	 * the length matches, and every id is rewritten and every description emptied.
	 */
	public void setTargetAccess(boolean bActiveInfo, String[] targetAccessArrayIds)
	{
        targetAccessEnabled = bActiveInfo;
        if (targetAccessEnabled == false) {
            targetAccessArray = null;
        }

        int nLen = 0;
        if (targetAccessArrayIds != null) {
	      nLen = targetAccessArrayIds.length;
        }

        if (targetAccessArray == null || targetAccessArray.length != nLen) {
            targetAccessArray = new TargetAccess[nLen];
            for (int ii=0; ii<nLen; ii++) {
                targetAccessArray[ii] = new TargetAccess();
            }
        }
        if (targetAccessArray != null) {
          for (int ii=0; ii<nLen; ii++) {
            targetAccessArray[ii].targetId = targetAccessArrayIds[ii];
            targetAccessArray[ii].connectDescription = "";
          }
        }
	}

	/**
	 * Same sizing and reuse as setTargetAccess, filled from the targets' ids; each element of cfgs
	 * must be non-null.
	 */
	public void setTargetAccessList(DeviceTarget[] cfgs)
	{
		int nLen = 0;
        if (cfgs != null) {
	      nLen = cfgs.length;
        }

        if (targetAccessList == null || targetAccessList.length != nLen) {
        	targetAccessList = new TargetAccess[nLen];
            for (int ii=0; ii<nLen; ii++) {
            	targetAccessList[ii] = new TargetAccess();
            }
        }
        if (targetAccessList != null) {
          for (int ii=0; ii<nLen; ii++) {
            targetAccessList[ii].targetId = cfgs[ii].getId();
            targetAccessList[ii].connectDescription = "";
          }
        }
	}

	private boolean targetAccessEnabled = false;
	private TargetAccess[] targetAccessArray = null;
	private TargetAccess[] targetAccessList = null;
	private void touchTargetAccess()
	{
	  if (this.targetAccessArray != null)
	  {
	  }
	}

	/**
	 * When enabled, the array from setTargetAccess is returned. Otherwise the list from
	 * setTargetAccessList is returned. In both cases a missing array or list makes this replace the
	 * list with an empty one and return that.
	 */
	public TargetAccess[] getTargetAccessArray()
	{
	  if (this.targetAccessEnabled) {
	    touchTargetAccess();
	    if ((this.targetAccessArray == null)) {
	      this.targetAccessList = new TargetAccess[0];
	      return this.targetAccessList;
	    }
	    return this.targetAccessArray;
	  }
      if (this.targetAccessList == null) {
          this.targetAccessList = new TargetAccess[0];
          return this.targetAccessList;
      }
	  return this.targetAccessList;
	}

	/**
	 * Appends "name:letter" for rxt to entry index when rxt is connecting to this target, keeping
	 * the text comma-separated and at most 64 characters.
	 */
	public void appendTargetDescription(DeviceTarget targetConfig, int index, RxDevice rxt)
	{
		final String[] mode_DESC = {"", "V", "S", "", "O", "",
              				            "", "", "E", ""};
		final String targetId = targetConfig.getId();
		if (targetAccessList.length <= index) return;
		// Compares the id text, so the entry's targetId must equal what targetConfig.getId()
		// returns.
		if (!util.StringUtil.equalsSafe(targetAccessList[index].targetId, targetId)) return;
		if (targetAccessList[index].connectDescription.length() >= 64) return;
		com.obterel.KX.manager.session.StreamLaunch connecting = rxt.getConnecting();
		if (connecting != null)
		{
		  // Only launches with stream bit 0x02 set are listed, and only for the target they are
		  // connecting to.
		  if  ((connecting.getStreams() & 2) != 0) {
		      if (!targetId.equals(connecting.getTargetId())) {
	                  return;
	              }

	              // The mode indexes mode_DESC: 1 gives V, 2 S, 4 O, 8 E, and the other values up
	              // to 8 give an empty letter. E.g. "RX1:V" plus rxt "RX2" in mode 2 becomes
	              // "RX1:V,RX2:S".
	              if (connecting.getMode() <= 8) {
	                  String descTmp = rxt.getName() + ":" + mode_DESC[connecting.getMode()];
	                  if (util.StringUtil.isEmpty(descTmp) == false) {
	                      String txtTmp = targetAccessList[index].connectDescription;
	                      if (util.StringUtil.isEmpty(txtTmp) == false) {
	                          txtTmp += ",";
	                      }
	                      txtTmp += descTmp;
	                      // Cut to 64 characters, which also stops later appends at the length
	                      // check above.
	                      if (txtTmp.length() > 64) {
	                          txtTmp = txtTmp.substring(0, 64);
	                      }
	                      targetAccessList[index].connectDescription = txtTmp;
	                  }
	              }
		  }

		}
	}


	private int mrWorkingMode = 0;
	private int mrMainMonitorIndex = 0;
	private int mrTotalMonitorNum = 0;
	private String mrMainTargetId = "";
	private int mrCurWorkSpace = 0;
	private WorkSpace[] mrWorkSpaceList = null;
	/**
	 * Defaults to 16; it is carried by the copy constructor and compared in isSettingsEqual.
	 */
	private int mrMaxConnectNum = 16;

	@JsonView(ConnectedView.class)
	  public int getMrMaxConnectNum() {
	    return this.mrMaxConnectNum;
	  }

	@JsonView(ConnectedView.class)
	public int getmrWorkingMode() {
		return mrWorkingMode;
	}
	public void setmrWorkingMode(int value) {
		mrWorkingMode = value;
	}
	@JsonView(ConnectedView.class)
	public int getmrMainMonitorIndex() {
		return mrMainMonitorIndex;
	}
	public void setmrMainMonitorIndex(int index) {
		mrMainMonitorIndex = index;
	}
	@JsonView(ConnectedView.class)
	public int getmrTotalMonitorNum() {
		return mrTotalMonitorNum;
	}
	public void setmrTotalMonitorNum(int num) {
		mrTotalMonitorNum = num;
	}	
	@JsonView(ConnectedView.class)
	public String getmrMainTargetID() {
		return mrMainTargetId;
	}
	public void setmrMainTargetID(String txId) {
		mrMainTargetId = txId;
	}	
	@JsonView(ConnectedView.class)
	public int getmrCurWorkSpace() {
		return mrCurWorkSpace;
	}
	public void setmrCurWorkSpace(int v) {
		mrCurWorkSpace = v;
	}

	@JsonView(ConnectedView.class)
	public WorkSpace[] getmrWorkSpaceList() {
		return mrWorkSpaceList;
	}
	public void setmrWorkSpaceList(WorkSpace[] v) {
		mrWorkSpaceList = v;
	}

	/**
	 * Linear search for the first workspace whose byte id, widened to int, equals workspaceId.
	 * Stored ids above 127 read back as negative, e.g. (byte)200 is -56. Returns null when no list
	 * is set or no id matches.
	 */
	@JsonIgnore
	public WorkSpace getmrWorkSpacebyID(int workspaceId)
	{
    	if (mrWorkSpaceList == null) return null;
    	for (int ii=0; ii<mrWorkSpaceList.length; ii++) {
    		if ((int)mrWorkSpaceList[ii].getWorkspaceId() == workspaceId) {
    			return mrWorkSpaceList[ii];
    		}
    	}
    	return null;

	}


  public ResultCode sendCommandBytes(byte[] body)
  {
    return new DataBlockCommand(peer).send(body);
  }

  @JsonView(DefaultDevice.class)
  public int getSwitched2LocalPC()
  {
    // -1 when the attribute is absent.
    Integer v = getAttributeInt("switched2LocalPC");
    return v == null ? -1 : v.intValue();
  }

  public int getMirrorOutput() {
    // Read from the generic property store; -1 when unset. getScrLay follows the same rule, and
    // getScrRot defaults to four -1 fields.
    Integer v = getIntProperty("MirrorOutput");
    return v != null ? v.intValue() : -1;
  }
  public void setMirrorOutput(int participeValue) {
  }

  @JsonView(ConnectedView.class)
  public int getScrLay() {
    Integer v = getIntProperty("ScrLay");
    return v != null ? v.intValue() : -1;
  }
  public void setScrLay(int v) {
  }

  @JsonView(ConnectedView.class)
  public String getScrRot() {
    String v = getStringProperty("ScrRot");
    return v != null ? v : "-1:-1:-1:-1";
  }
  public void setScrRot(String v) {
  }
}
