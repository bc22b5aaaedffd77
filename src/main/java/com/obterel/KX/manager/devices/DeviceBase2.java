/*
 * Models one managed device that is reached through a socket ConnectionHandler held in peer. It
 * keeps a status bit word, an extended property map (expandInfo) and a free-form attribute map,
 * and turns socket events into numbered device events. onConnectionEvent maps socket events to
 * handleEvent codes, which change the status, call DeviceManager hooks and publish alerts on the
 * EventManager bus. Property reads and writes, firmware upgrade and raw commands each build a new
 * command object around the current peer, so attachPeer must run before any of them. Upgrade
 * progress lives in upgradeStatus, which is claimed once per upgrade and released when the upgrade
 * finishes or fails.
 */
package com.obterel.KX.manager.devices;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.event.EventManager;
import app.event.UpgradeEvent;
import app.manager.facade.QueryParams;
import app.net.AbstractAppConnection;
import app.net.AcceptedConnection;
import app.net.ConnectedDevice;
import app.net.ConnectionEvent;
import app.net.ConnectionEvents;
import app.net.ConnectionHandler;
import app.user.User;
import upgrade.UpgradeFile;
import upgrade.UpgradeSource;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.messages.commands.ChangeNotify;
import com.obterel.KX.manager.messages.commands.DeviceFlagCommand;
import com.obterel.KX.manager.messages.commands.DeviceInfoCommand;
import com.obterel.KX.manager.messages.commands.FirmwareUpgradeCommand;
import com.obterel.KX.manager.messages.commands.OperationSendCmd;
import com.obterel.KX.manager.messages.commands.PortSetCommand;
import com.obterel.KX.manager.messages.commands.ReadPropertiesCommand;
import com.obterel.KX.manager.messages.commands.SetPropertiesCommand;
import com.obterel.KX.manager.messages.commands.TargetAccessFilterCommand;
import com.obterel.KX.manager.messages.commands.TargetAccessListCommand;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.security.ManagerConfig;

public abstract class DeviceBase2 extends DeviceComparable implements ConnectedDevice
{
	static final Logger	LOG					=Log.getLogger(DeviceBase2.class);
	public static final int		MAX_RETRIES			=6;
	public static final int		RETRY_COUNT			=7;
	/**
	 * Whole-status value holding only the 0x40 power bit; handleEvent compares the entire status
	 * against it, so a match means powered with no other bit set.
	 */
	public static final int		POWER_ON_FLAG		=0x40;
	public static final int	OPTION_NONE_ZERO	=0;
	public static final int		FLAG_ENABLED		=1;
	private static final int	IDLE_TIMEOUT_MS		=10_000;
	public static final int		STATE_OFF			=0;
	public static final int		STATE_ON			=1;
	public static final int		STATE_CONNECTING	=2;
	public static final int		STATE_CONNECTED		=2;
	public static final int		FLAG_4				=4;
	public static final int		FLAG_16				=16;
	public static final int		FLAG_8				=8;
	public static final int		FLAG_32				=32;
	public static final int		FLAG_64				=64;
	public static final int		FLAG_128			=128;
	public static final int		FLAG_131072			=0x20000;
	public static final int		FLAG_256			=256;
	public static final int		FLAG_512			=512;
	public static final int		FLAG_1024			=1024;
	public static final int		FLAG_4096			=4096;
	public static final int		FLAG_2048			=2048;
	public static final int		FLAG_8192			=8192;
	public static final int		CAPABILITY_256		=256;
	public static final int		CAPABILITY_512		=512;
	public static final int		CAPABILITY_1024		=1024;
	public static final int		CAPABILITY_4096		=4096;
	public static final int		CAPABILITY_2048		=2048;
	public static final int		CAPABILITY_8192		=8192;
	public static final int	OPTION_NONE			=0;
	public static final int		POWER_ON_MASK		=0x40;
	/**
	 * 0xc0 is POWER_ON_MASK plus the 0x80 bit that setReady sets, so a device in this status
	 * reports both isPowerOn and isReady.
	 */
	public static final int		STATUS_POWER_AND_READY=0xc0;
	/**
	 * Whole status set by event 264 when an upgrade starts; it keeps bit 0x40 but not 0x80, so the
	 * device stays powered but not ready, and events 260 and 270 test for it to move the upgrade
	 * to the VERIFY phase.
	 */
	public static final int		STATUS_ERROR_BITS	=0x80000040;
	public static final int	OPTION_NONE_ALT		=0;
	public static final int		OPTION_1			=0b1;
	public static final int		OPTION_2			=2;
	public static final int		OPTION_4			=4;
	public static final int		OPTION_8			=8;
	public static final int		OPTION_16			=16;
	public static final int		OPTION_32			=32;
	public static final int		OPTION_64			=64;
	public static final int		OPTION_128			=0b10000000;
	public static final int		OPTION_256			=0b100000000;
	public static final int		OPTION_1_GIB		=0x40000000;
	/**
	 * Phase numbers stored in UpgradeStatus; startUpgradeStep accepts only IDLE or READY, and
	 * every finish records DONE.
	 */
	public static final int		UPGRADE_PHASE_IDLE	=0;
	public static final int		UPGRADE_PHASE_READY	=1;
	public static final int		UPGRADE_PHASE_RUNNING=2;
	public static final int		UPGRADE_PHASE_VERIFY=3;
	public static final int		UPGRADE_PHASE_DONE	=4;
	
	private String				sessionId			=null;
	/**
	 * Non-null while an upgrade runs; both upgrade entry points claim it under the object lock, so
	 * a second request gets DEVICE_IN_UPGRADING.
	 */
	private UpgradeStatus		upgradeStatus		=null;
	private boolean				dirty				=false;
	private boolean				runOnceCompleted	=false;
	private long				lastManagerCommand	=0;
	/**
	 * Stamped by fetchProperties and read by refreshPropertiesIfStale to throttle reads.
	 */
	private long				lastGetPropertiesCommand=0;
	/**
	 * Stays -1 until onPowerLost records the first power loss.
	 */
	private long				tickLastPowerOff	=-1;
	public static final int	DEFAULT_FLAG		=1;
	/**
	 * Only the FLAG_ENABLED bit is used: requestProperties clears it and event 268 sets it.
	 */
	private int					stateFlags			=0;
	public static final long	MIN_REFRESH_INTERVAL_MS=1000;
	public static final long	MILLIS_PER_SECOND	=1000;
	/**
	 * Both are taken from ServerMain when each device is constructed, so ServerMain must have them
	 * ready before any device exists.
	 */
	protected EventManager		eventBus			=ServerMain.getMessageBus();
	protected DeviceManager		deviceManager		=ServerMain.getDeviceManager();
	// 设备可以接受的属性及命名空间
	public static final String[] PROPERTY_NAMES_A	=PropertyLists.NAMES_A;
	public static final String[] PROPERTY_NAMES_B	=PropertyLists.NAMES_B;
	public static final String[] PROPERTY_NAMES_C	=PropertyLists.NAMES_C;
	public static final String[] PROPERTY_NAMES_D	=PropertyLists.NAMES_D;
	public static final String	ALL_GROUP_KEY		="G_all";
	public static final Map<String,String[]> ALLOWED_PROPERTY_MAP=PropertyLists.ALLOWED_MAP;
	/**
	 * Mapper over PROPERTY_NAMES_A; applyProperties uses it for devices that are neither
	 * TransmitterDevice nor RxDevice, and collectProperties uses it through getAllowedProperties.
	 */
	public static final PropertyMapper ALLOWED_PROPERTIES=new PropertyMapper(DeviceBase2.class,PROPERTY_NAMES_A);
	// 设备管理扩展属性
	private QueryParams			expandInfo			=new QueryParams();
	private ConcurrentHashMap<String,Object> attributes=new ConcurrentHashMap<String,Object>();
	private byte[]				specialData;
	/// <summary>socket connection to device</summary>
	@JsonIgnore
	protected ConnectionHandler	peer;
												/**
												 * 取得设备拓展属性［formatted string]
												 */
	@JsonIgnore
	public synchronized String getExpandInfo()
	{
		return expandInfo.toQueryString();
	}
	
	/**
	 * 设置设备拓展属性［formatted string]
	 * 
	 * @param exInfo
	 */
	public synchronized void setExpandInfo(final String exInfo)
	{
		// A null argument leaves the current map untouched instead of clearing it.
		if (exInfo!=null)
			expandInfo=new QueryParams(exInfo,false);
	}
	
	/**
	 * Merges props into expandInfo and reports whether anything changed; null props returns false
	 * without touching the map. With clean set, keys missing from props are dropped first, and the
	 * size check detects any removal. Example: expandInfo {a=1,b=2}, props {a=1,c=3}, clean true:
	 * b is removed, a is equal and skipped, c is added, so the result is true and the map is
	 * {a=1,c=3}.
	 */
	protected synchronized Boolean mergeProperties(final QueryParams props,final boolean clean)
	{
		boolean changed=false;
		if (props==null)
			return changed;
		if (clean)
		{
			final int len=expandInfo.size();
			expandInfo.entrySet().removeIf(entry->!props.containsKey(entry.getKey()));
			if (len!=expandInfo.size())
				changed=true;
		}
		for (final String key : props.keySet())
		{
			final String newVal=props.get(key);
			final String oldVal=expandInfo.get(key);
			// StringUtils.equals treats two nulls as equal, so a key that is null on both sides
			// counts as no change.
			if (!StringUtils.equals(newVal,oldVal))
			{
				changed=true;
				expandInfo.put(key,newVal);
			}
		}
		return changed;
	}
	
	/**
	 * A missing key and a value that does not parse as an int both return null, so callers cannot
	 * tell the two cases apart.
	 */
	protected synchronized Integer getIntProperty(final String key)
	{
		try
		{
			final Object valObj=expandInfo.get(key);
			if (valObj==null)
				return null;
			return Integer.parseInt(valObj.toString());
		} catch (final Exception e)
		{
			return null;
		}
	}

	protected synchronized Boolean getBooleanProperty(final String key)
	{
		try
		{
			final Object valObj=expandInfo.get(key);
			if (valObj==null)
				return null;
			// parseBoolean gives true only for "true" in any case; any other stored text gives
			// false, not null.
			return Boolean.parseBoolean(valObj.toString());
		} catch (final Exception e)
		{
			return null;
		}
	}

	public synchronized String getStringProperty(final String key)
	{
		try
		{
			final Object valObj=expandInfo.get(key);
			if (valObj==null)
				return null;
			return valObj.toString();
		} catch (final Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Returns the allowed values for a stored property, or null when the property is absent. Only
	 * the name "Edid" (any case) gets values 1 to 4, plus 5 when 5KEDID parses to a positive int;
	 * any other stored name gives an empty list.
	 */
	private List<Object> getEdidOptions(final String name)
	{
		try
		{
			final Object edidObj=expandInfo.get(name);
			if (edidObj==null)
				return null;
			final List<Object> typeList=new ArrayList<Object>();
			if ("Edid".equalsIgnoreCase(name))
			{
				typeList.add(1);
				typeList.add(2);
				typeList.add(3);
				typeList.add(4);
				final Integer edid5k=getIntProperty("5KEDID");
				if (edid5k!=null&&edid5k>0)
					typeList.add(5);
			}
			return typeList;
		} catch (final Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Tri-state answer: -1 when the property is not stored, 1 when the value is allowed or no list
	 * restricts it, 0 otherwise. Example: with Edid stored and 5KEDID=0, Integer 5 gives 0 and
	 * Integer 3 gives 1; contains uses equals, so the String "3" gives 0.
	 */
	public synchronized int matchesPropertyValue(final String name,final Object value)
	{
		try
		{
			final List<Object> list=getEdidOptions(name);
			if (list==null)
				return -1;
			if (list.isEmpty())
				return 1;
			return (list.contains(value))?1:0;
		} catch (final Exception e)
		{
			return -1;
		}
	}
	
	public DeviceBase2(final DeviceBase2 other)
	{
		super(other);
		// Every constructor ends by clearing dirty, so a new or copied device starts unchanged.
		setDirty(false);
	}
	
	/**
	 * Parameterized constructor.
	 */
	public DeviceBase2(final String id,final String name,final String ip,final int port)
	{
		super(id,name,ip,port,0);
		setDirty(false);
	}
	
	public DeviceBase2(final String deviceId,final String deviceName,final String modelName,final String version,final int port,final int devtype,final String ip,final int type,final String subject)
	{
		super(deviceId,deviceName,modelName,version,port,devtype,ip,type,subject);
		// This constructor also starts the device in STATE_OFF, with no status bits set.
		setStatus(STATE_OFF);
		setDirty(false);
	}
	
	public DeviceBase2(final DeviceConfig newConfig)
	{
		super(newConfig,POWER_ON_FLAG);
		setDirty(false);
	}
	
	protected void initialize()
	{
	}
	
	public void release()
	{
	}
	
	@Override
	public void onReset()
	{
	}

	private boolean isFlagSet()
	{
		return(stateFlags&FLAG_ENABLED)!=0;
	}

	private void setFlag(final boolean enable)
	{
		if (enable)
			stateFlags|=FLAG_ENABLED;
		else
			stateFlags&=~FLAG_ENABLED;
	}
	
	/**
	 * Changes only the 0x40 bit and leaves the others alone, calling setStatus only when the bit
	 * actually changes; for example, status 0x80 turned on becomes 0xc0.
	 */
	@Override
	public void setPowerOn(final boolean onOff)
	{
		if (onOff)
		{
			if (!isPowerOn())
			{
				setStatus(getStatus()|POWER_ON_MASK);
			}
		}
		else
		{
			if (isPowerOn())
			{
				setStatus(getStatus()&~POWER_ON_MASK);
			}
		}
	}

	public void setReady()
	{
		setStatus(getStatus()|0x80);
	}

	@JsonIgnore
	public boolean isReady()
	{
		return(getStatus()&0x80)!=0;
	}

	@JsonIgnore
	public boolean isPowerOn()
	{
		return(getStatus()&POWER_ON_MASK)!=0;
	}
	
	public ResultCode sendFlagUpdate(final int flagType,final boolean flagValue)
	{
		final DeviceFlagCommand flagCmd=new DeviceFlagCommand(peer);
		return flagCmd.sendFlagUpdate(flagType,flagValue);
	}
	
	public int getCapabilities()
	{
		return 0;
	}

	/// <summary>设备属性</summary>
	public int requestProperties() throws IOException
	{
		// Clears FLAG_ENABLED and starts an asynchronous read; it always returns 0 because the
		// reply arrives later. Event 275 triggers this.
		LOG.debug("Async requesting device properties: {}",getId());
		setFlag(false);
		new ReadPropertiesCommand(peer).getPropertiesAsync(this instanceof TransmitterDevice,new ManagerConfig(this));
		return 0;
	}

	public void refreshPropertiesIfStale()
	{
		// Skips the read if the previous one started less than MIN_REFRESH_INTERVAL_MS ago; for
		// example, a call at t=1500 after one at t=1000 returns at once.
		if(System.currentTimeMillis()-getLastGetPropertiesCommand()<MIN_REFRESH_INTERVAL_MS) return;
		fetchProperties(true);
	}
	/**
	 * ConnectedDevice hook: reads the device properties again unless a read is recent.
	 */
	@Override
	public void refresh()
	{
		if(System.currentTimeMillis()-getLastGetPropertiesCommand()<MIN_REFRESH_INTERVAL_MS) return;
		touchLastGetProperties();
		try { requestProperties(); } catch(final IOException e) { e.printStackTrace(); }
	}

	public String getPropertyFromDevice(final String params)
	{
		// Reads without the transmitter flag and formats the result with toGroupedString, using
		// params as its argument; returns null when the read yields nothing.
		final QueryParams result=new ReadPropertiesCommand(peer).getProperties();
		if(result==null) return null;
		return result.toGroupedString(params);
	}
	
	public QueryParams fetchProperties(final boolean applyToDevice)
	{
		LOG.debug("Requesting device properties: {}",getId());
		// The timestamp is taken before the blocking read, so a failed read still throttles
		// refreshPropertiesIfStale.
		touchLastGetProperties();
		final ReadPropertiesCommand with=new ReadPropertiesCommand(peer);
		final QueryParams properties=with.getProperties(this instanceof TransmitterDevice);
		// Values are applied to this object only when the read returned something and the caller
		// asked for it.
		if((properties)!=null&applyToDevice) applyProperties(properties);
		return properties;
	}

	public ResultCode writeProperties(final QueryParams props)
	{
		LOG.debug("Writing device properties 1: ID={} Value={}",getId(),props.toString());
		// props must be non-null because it is logged first; an empty map returns SUCCESS without
		// sending anything.
		return(props.isEmpty())?ResultCode.SUCCESS:new SetPropertiesCommand(peer).sendProperties(this instanceof TransmitterDevice,props);
	}

	public ResultCode writePropertyValue(final String vals)
	{
		LOG.debug("Writing device properties 2: ID={} Value={}",getId(),vals);
		// A null or empty string sends nothing and reports SUCCESS.
		return(vals==null||vals.isEmpty())?ResultCode.SUCCESS:new SetPropertiesCommand(peer).sendProperties(this instanceof TransmitterDevice,vals);
	}
	
	public int upgradeFirmwareFile(final File file)
	{
		return 0;
	}
	
	public int getOptions()
	{
		return 0;
	}
	
	public void applyProperties(final QueryParams properties)
	{
		// Picks the mapper by runtime type: a transmitter uses the client or normal list depending
		// on its model, and a receiver uses ALLOWED_PROPERTIES2. The final instanceof test always
		// holds, so every other device uses ALLOWED_PROPERTIES.
		if(this instanceof TransmitterDevice) {if(getDeviceModel().isClient()) { TransmitterDevice.clientAllowedProperties.setValues(this,properties);} else { TransmitterDevice.allowedProperties.setValues(this,properties);}}
		else if((this instanceof RxDevice)) RxDevice.ALLOWED_PROPERTIES2.setValues(this,properties);
		else if((this instanceof DeviceBase2)) DeviceBase2.ALLOWED_PROPERTIES.setValues(this,properties);
	}
	
	@JsonIgnore
	public ConnectionHandler getPeer()
	{
		return peer;
	}

	@JsonIgnore
	public AcceptedConnection getNetConnection()
	{
		final ConnectionHandler handler=getPeer();
		// Returns null when no peer is attached; the cast throws ClassCastException if the
		// handler's connection is not an AcceptedConnection.
		return(handler==null)?null:(AcceptedConnection)(handler.getAppConnection());
	}
	public void attachPeer(final ConnectionHandler connection)
	{
		swapPeer(connection,true);
	}
	/**
	 * Installs handler as peer under the object lock and returns the handler it displaced, or
	 * null. A handler on the same connection as the current peer changes nothing. With reset and
	 * an existing peer, the old socket is closed and the status drops to POWER_ON_FLAG, the exact
	 * value that event 267 later promotes. A transmitter also gives the new peer to its bound
	 * receiver, so both send through one connection.
	 */
	private ConnectionHandler swapPeer(final ConnectionHandler handler,final boolean reset)
	{
		ConnectionHandler oldHandler=null;
		synchronized (this)
		{
			if((handler!=null)&&handler.isSameConnection(peer)) return null;
			if(reset&&(peer!=null)){ oldHandler=peer; ((AcceptedConnection)oldHandler.getAppConnection()).closeOldSocket();
				setStatus(DeviceBase2.POWER_ON_FLAG);
			}
			if(handler!=null)handler.setConnectedDevice(this);
			peer=handler;
			if(this instanceof TransmitterDevice){
				final RxDevice bindRx=((TransmitterDevice)this).getBiTReceiver();
				if(bindRx!=null) bindRx.peer=handler;
			}
			return oldHandler;
		}
	}

	@Override
	public void onConnectionEvent(final ConnectionEvent event,final AbstractAppConnection conn)
	{	
		// Maps DISCONNECT to 270, CONNECT to 259, LOST to 260 and BACK to 269; handleEvent has no
		// case for 259, so it only reaches the transmitter routing at the end.
		switch(event)
		{
			case DISCONNECT:
				handleEvent(270);
				break;
			case CONNECT:
				handleEvent(259);
				break;
			case LOST:
				handleEvent(260);
				break;
			case NEWSOCKET:
				LOG.info("Device(id={}) is back via a new socket",getId());
				// A receiver on a new socket first gets alert 271, then shares the BACK handling
				// through the fall-through.
				if(isReceiver()) { eventBus.alertDevice(271,this);}
				// falls through
			case BACK:
				handleEvent(269);
				break;
			default:
				break;
		}
	}

	/**
	 * Applies the numbered event to the status, then routes the notice. For a managed transmitter,
	 * DeviceManager.handleTransmitterEvent runs first, and if it returns true no alert is sent.
	 * Otherwise a set broadcastEvent goes to eventBus.alertDevice. deviceRemoved marks a real drop
	 * to status 0, so listeners also get onDeviceStateChange(this,1).
	 */
	public void handleEvent(final int event)
	{
		int broadcastEvent=-1;				// notify someone about this device
		boolean deviceRemoved=false;
		switch(event)
		{
			case 260:
				// A loss while already at status 0 is ignored entirely, with no hooks and no
				// alert.
				if(getStatus()==OPTION_NONE)
					break;
				deviceRemoved=true;
				// An upgrade cut off by the loss moves to the VERIFY phase before the status is
				// cleared.
				if(getStatus()==STATUS_ERROR_BITS)
					setUpgradeStatus(UPGRADE_PHASE_VERIFY);
				setStatus(OPTION_NONE);
				onPowerLost();
				broadcastEvent=260;
				break;
			case 264:
			{
				setStatus(STATUS_ERROR_BITS);
				final AcceptedConnection conn=getNetConnection();
				// During an upgrade the connection's idle timeout is set to 10 s, and a failing
				// alert is only logged so the upgrade goes on.
				if(null!=conn) conn.setMaxIdleTime(IDLE_TIMEOUT_MS);
				try
				{
					eventBus.alertDevice(264,this);
				} catch(final Exception ex)
				{
					LOG.debug("Device {} send log exception: {}. ",this.getIpStr(),ex.getMessage());
				}	
				break;
			}
			case 267:
				// Acts only from exactly POWER_ON_FLAG and raises the status to 0xc0; an unmanaged
				// device is added to the manager and announced as 257 instead of 267.
				if(getStatus()==POWER_ON_FLAG)
				{
					setStatus(STATUS_POWER_AND_READY);
					if(this.isReceiver()) {
						deviceManager.updateDevice((RxDevice)this);
					} else if(this.isTransmitter()) {
						((TransmitterDevice)this).initValidVideoTypes(); 
						deviceManager.updateTx((TransmitterDevice)this);
					}
					if(isManaged()) broadcastEvent=267;
					else { deviceManager.onDeviceAdded(this); broadcastEvent=257; }
				}
				break;
			case 268:
				// Status 0x80000040 or 0 is first set to POWER_ON_FLAG and then falls into the
				// POWER_ON_FLAG case. That case sets FLAG_ENABLED and schedules PendingRequest
				// once, 100 ms later, on a new timer passed to it. Any other status skips this
				// step.
				switch(getStatus())
				{
					case STATUS_ERROR_BITS:
					case DeviceBase2.OPTION_NONE:
						setStatus(POWER_ON_FLAG);
					case POWER_ON_FLAG:{
						setFlag(true);
						final Timer timer=new Timer("DelayReboot_Timer");timer.schedule(new PendingRequest(this,timer),100); break;
					}
					default:
					break;
				}			
				// A pending upgrade is completed after event 268 whatever the status step did.
				if(getUpgradeStatus()!=null){
					completeUpgrade();
				}
				break;
			case 269:
				// The link hooks always run, but the status is restored from getOldStatus, and 269
				// broadcast, only when it was 0.
				onPowerRestored();
				if(getStatus()==OPTION_NONE)
				{
					setStatus(getOldStatus()); broadcastEvent=269;
				}
				break;
			case 270:
				// An unmanaged device is replaced in the manager; the stderr line only prints when
				// a transmitter with the same id is already registered.
				if(!isManaged())
				{
					try
					{
						final TransmitterDevice deviceInfo=deviceManager.getTransmitter(getId());
						if (deviceInfo!=null&&deviceInfo.getId().equalsIgnoreCase(getId()))
						{
							String bbb="id:"+deviceInfo.getId()+" obj:"+deviceInfo+" ismanaged:"+deviceInfo.isManaged();
							String aa="id:"+this.getId()+" obj:"+this+" ismanaged:"+this.isManaged();
							System.err.println(" !!!WILL dropUnmanagedDevice, tx:"+bbb+" dev:"+aa);
						}
					} catch (final Exception e)
					{
						e.printStackTrace();
					}
					deviceManager.replaceDevice(this);
				}
				if(getStatus()==STATUS_ERROR_BITS)
					setUpgradeStatus(UPGRADE_PHASE_VERIFY);
				// deviceRemoved is set only if the status was not already 0, but onPowerLost and
				// the 270 broadcast happen either way.
				if(getStatus()!=OPTION_NONE)
				{
					setStatus(0); deviceRemoved=true;
				}
				onPowerLost();
				broadcastEvent=270;
				break;
			case 275:
				// Starts the asynchronous property read; an IOException is only printed.
				try { requestProperties(); } catch(final IOException e) { e.printStackTrace(); }
				break;
			default:
				break;
		}
		if((this instanceof TransmitterDevice)&&isManaged()&&deviceManager.onTransmitterEvent((TransmitterDevice)this,event))
		{
			if(deviceRemoved&&((broadcastEvent==260)||(broadcastEvent==270))){
				((TransmitterDevice)this).clearBiTReceiver();
				eventBus.onDeviceStateChange(this,1);
			}
			return;
		}
		if(broadcastEvent!=-1)
		{
			eventBus.alertDevice(broadcastEvent,this);
			// State-change listeners hear only about real removals from events 260 or 270.
			if(deviceRemoved&&((broadcastEvent==260)||(broadcastEvent==270))) {
				eventBus.onDeviceStateChange(this,1);
			}
		}
	}
	
	/**
	 * Records the loss time and updates the manager's links, DI status and power report; a
	 * receiver also has its mr working-mode fields zeroed and its display refreshed.
	 */
	public void onPowerLost()
	{
		setTickLastPowerOff(System.currentTimeMillis());
		deviceManager.updateNetLinks(this);
		deviceManager.refreshDIStatus(this);
		deviceManager.reportPowerSupply(this);
		if (this instanceof RxDevice)
		{
			((RxDevice)(this)).setmrWorkingMode(0);
			((RxDevice)(this)).setmrCurWorkSpace(0);
			((RxDevice)(this)).setmrTotalMonitorNum(0);
			((RxDevice)(this)).setmrMainMonitorIndex(0);
			((RxDevice)(this)).setmrWorkSpaceList(null);
			deviceManager.refreshDisplay(getId());
		}
	}

	public void onPowerRestored()
	{
		deviceManager.updateBackNetLinks(this);
		deviceManager.refreshBackDIStatus(this);
		deviceManager.reportSensorState(this);
	}
	
	/// <summary>会话id</summary>
	@JsonIgnore
	public String getMaskedSessionId()
	{
		return sessionId==null?null:ManagedSession.maskId(sessionId);
	}
	
	@JsonIgnore
	public String getSessionId()
	{
		return sessionId;
	}
	
	@JsonIgnore
	public void setSessionId(final String value)
	{
		sessionId=value;
	}
	
	public void abortSession(final String targetAddress,final int port)
	{
		// Only the masked form of targetAddress is logged, then PortSetCommand sends the address
		// and port through the peer.
		LOG.debug("Session(id={}) was aborted.",targetAddress==null?null:ManagedSession.maskId(targetAddress));
		new PortSetCommand(peer).send(targetAddress,port);
	}

	public void sendCommand(final int cmd)
	{
		// Sends cmd with an option byte of 0.
		sendCommandWithByte(cmd,(byte)OPTION_NONE);
	}

	public ResultCode sendReset()
	{
		// Sends command 4 with the server's default mode cast to a byte, which keeps only its low
		// 8 bits.
		return sendCommandWithByte(4,(byte)ServerMain.getDefaultMode());
	}
	private ResultCode sendCommandWithByte(final int command,final byte opt)
	{
		return new ChangeNotify(peer).notifyChangeWithValue(command,opt);
	}
	
	@JsonIgnore
	public String getIpStr()
	{
		// getActiveIPAddr must not be null here, or this throws.
		return this.getActiveIPAddr().getHostAddress();
	}
	
	// 固件升级--A
	public ResultCode upgradeFromFile(final String pathName,final String version,final int phase)
	{
		// Claims upgradeStatus, checks that the file exists and, when version is given, that it is
		// newer than the current firmware. The check is a plain String compareTo, so "2.0" counts
		// as newer than "1.9". It then runs event 264 and hands the path to the app connection.
		// Early failures go through setUpgradeFail, which records DONE and releases upgradeStatus.
		ResultCode errCode=ResultCode.SUCCESS;
		synchronized(this)
		{
			if(upgradeStatus!=null)
			{
				return ResultCode.DEVICE_IN_UPGRADING;
			}
			upgradeStatus=new UpgradeStatus(this,phase);
		}
		final File sourceFile=new File(pathName);
		if(!sourceFile.exists())
		{
			LOG.debug("Device {} null fs. abort",getIpStr());
			setUpgradeFail(ResultCode.NOTHING_TO_DO); return ResultCode.NOTHING_TO_DO; 
		}
		if(StringUtils.isNotEmpty(version)&&getFwVersion().compareTo(version)>=0){
			setUpgradeFail(ResultCode.INVALID_FILE_VERSION); return ResultCode.INVALID_FILE_VERSION;
		}
		final int prevStatus=getStatus();
		handleEvent(264); // sets upgrade
		// A peer must be attached by now; the result depends only on whether the connection
		// accepts the file path.
		final ConnectionEvents conn=getPeer().getAppConnection();
		if((conn instanceof AbstractAppConnection)&&(((AbstractAppConnection)conn).setUpgradeFile(pathName)))
		{
			errCode=ResultCode.SUCCESS; 
		}
		else{
			errCode=ResultCode.FAIL;
			setStatus(prevStatus);
			setUpgradeFail(errCode);
		}
		return errCode;
	}
	
	// 固件升级--B
	public ResultCode upgradeFromSource(final UpgradeSource source,final boolean checkVer,final int num)
	{
		
		// The power check comes before the claim, so a powered-off device publishes a failure
		// event without touching upgradeStatus.
		if(!isPowerOn()){ notifyUpgradeFailure(num); LOG.debug("Device {} is power off. Cannot upgrade. ",getIpStr()); return ResultCode.FAIL; }
		synchronized(this)
		{
			if(upgradeStatus!=null)
			{
				return ResultCode.DEVICE_IN_UPGRADING;
			}
			upgradeStatus=new UpgradeStatus(this,num);
		}
		final UpgradeFile file=source.findFileFor(this);
		if(file==null)
		{
			LOG.debug("Device {} null fs. abort",getIpStr());
			setUpgradeFail(ResultCode.NOTHING_TO_DO); return ResultCode.NOTHING_TO_DO;
		}
		if(checkVer&&getFwVersion().compareTo(file.getVersion())>=0){
			setUpgradeFail(ResultCode.INVALID_FILE_VERSION); return ResultCode.INVALID_FILE_VERSION;
		}
		handleEvent(264); // sets upgrade
		// Returns the send result while upgradeStatus stays claimed until event 268 or a failure
		// releases it.
		return new FirmwareUpgradeCommand(this).sendUpgrade(file.getName(),file.getContent(),file.getLength());
	}

	public UpgradeStatus getUpgradeStatus()
	{
		return upgradeStatus;
	}
	
	private void setUpgradeDone(final int phase,final ResultCode result)
	{
		// Records the final phase and result code, then drops the status so a new upgrade can
		// start.
		setUpgradeStatus(phase,result.getValue());
		upgradeStatus=null;
	}
	public void completeUpgrade()
	{
		final UpgradeStatus status=getUpgradeStatus();
		// A positive jobTotal that differs from jobDone fails the upgrade; for example, 3 of 5
		// done prints left=2 and records FAIL. A jobTotal of zero or below counts as success.
		if((status.jobTotal>0)&&(status.jobTotal!=status.jobDone))
		{
			System.err.printf("setUpgradeComplete(failed): %d/%d left=%d%n",status.jobDone,status.jobTotal,status.jobTotal-status.jobDone);
			setUpgradeDone(UPGRADE_PHASE_DONE,ResultCode.FAIL);
		}
		else{
			setUpgradeDone(UPGRADE_PHASE_DONE,ResultCode.SUCCESS); 
		}
	}
	
	public void setUpgradeFail(final ResultCode result)
	{
		setUpgradeDone(UPGRADE_PHASE_DONE,result); 
	}
	
	// 设置升级进度
	public void updateUpgradeProgress(final int phase,final int jobTotal,final int jobDone,final int errCode)
	{
		// Updates the status in place under the lock, and does nothing when no upgrade is running.
		synchronized(this)
		{
			final UpgradeStatus status=getUpgradeStatus();
			if(status!=null) status.update(phase,jobTotal,jobDone,errCode);
		}
	}
	
	private void setUpgradeStatus(final int phase){ setUpgradeStatus(phase,OPTION_NONE); }
	
	/**
	 * Phase-only updates pass -1 for both job counts.
	 */
	private void setUpgradeStatus(final int phase,final int errCode){ updateUpgradeProgress(phase,-1,-1,errCode); }

	@JsonIgnore
	public boolean isDirty()
	{
		return dirty;
	}
	
	@JsonIgnore
	public void setDirty(final boolean value)
	{
		this.dirty=value;
	}
	
	@JsonIgnore
	public boolean isRunOnceCompleted()
	{
		return runOnceCompleted;
	}
	
	@JsonIgnore
	public void setRunOnceCompleted(final boolean value)
	{
		runOnceCompleted=value;
	}
	
	@JsonIgnore
	public long getLastManagerCommand()
	{
		return lastManagerCommand;
	}
	
	@JsonIgnore
	public void setLastManagerCommand(final long value)
	{
		lastManagerCommand=value;
	}
	
	@JsonIgnore
	public void touchLastManagerCommand()
	{
		lastManagerCommand=System.currentTimeMillis();
	}
	
	@JsonIgnore
	public long getLastGetPropertiesCommand()
	{
		return lastGetPropertiesCommand;
	}
	
	@JsonIgnore
	public void setLastGetPropertiesCommand(final long value)
	{
		lastGetPropertiesCommand=value;
	}
	
	@JsonIgnore
	public void touchLastGetProperties()
	{
		lastGetPropertiesCommand=System.currentTimeMillis();
	}
	// 发布升级事件
	public void notifyUpgradeFailure(final int phase)
	{
		// Publishes a new DONE/FAIL status without touching upgradeStatus, so it works even when
		// no upgrade was claimed.
		eventBus.enqueueUnlogged(new UpgradeEvent(this,new UpgradeStatus(this,phase,UPGRADE_PHASE_DONE,ResultCode.FAIL.getValue())));
	}
	// 升级运行状态
	public ResultCode startUpgradeStep(final int phase,final int num)
	{
		final UpgradeStatus status=getUpgradeStatus();
		// Only IDLE or READY may proceed; a missing upgrade or any later phase reports
		// DEVICE_IS_OFFLINE.
		if((status==null)||((status.phase!=UPGRADE_PHASE_IDLE)&&(status.phase!=UPGRADE_PHASE_READY)))
		{
			return ResultCode.DEVICE_IS_OFFLINE;
		}
		// The caller's phase and num arguments become the job total and job done counts.
		updateUpgradeProgress(UPGRADE_PHASE_READY,phase,num,OPTION_NONE);
		return ResultCode.SUCCESS;
	}

	public ResultCode powerOff()
	{
		return sendPowerOff();
	}

	public ResultCode sendPowerOff()
	{
		
		// Sends DeviceInfoCommand only while powered; an IOException is printed and gives FAIL,
		// otherwise the result is SUCCESS.
		if (isPowerOn())
		{
			final DeviceInfoCommand deviceInfoCmd=new DeviceInfoCommand(this.getPeer());
			try
			{
				deviceInfoCmd.sendDeviceInfo();
			} catch (final IOException e)
			{
				e.printStackTrace();
				return ResultCode.FAIL;
			}
		}
		return ResultCode.SUCCESS;
	}
	
	public ResultCode sendBatch(final DeviceTarget[] data)
	{
		return new TargetAccessListCommand(peer).sendTargetAccessList(data);
	}

	public ResultCode sendStringPair(final String data1,final String data2)
	{
		return new TargetAccessFilterCommand(peer).filterTargetAccess(data1,data2);
	}
	public void sendRawBytes(final short maxIndex,final short targetIndex,final byte[] param,final String reply)
	{
		new OperationSendCmd(peer).sendOperation(maxIndex,targetIndex,param,reply);
	}
	public void sendRawValues(final short maxIndex,final int targetMask,final int mainDeviceNum,final int param3,final String reply)
	{
		// Packs three ints in ByteBuffer's default big-endian order into 12 bytes; for example,
		// targetMask 1 fills the first four bytes with 00 00 00 01.
		final byte[] params=new byte[12];
		final ByteBuffer buffer=ByteBuffer.wrap(params);
		buffer.putInt(targetMask);
		buffer.putInt(mainDeviceNum);
		buffer.putInt(param3);
		// Passes the constant 10 in the first argument slot and maxIndex in the second, the slots
		// that sendRawBytes fills with maxIndex and targetIndex.
		new OperationSendCmd(peer).sendOperation((short)10,maxIndex,params,reply);
	}
	
	protected void clearConnection()
	{
		// Drops the peer and any upgrade in progress without closing the socket.
		peer=null;
		upgradeStatus=null;
		peer=null;
	}

	@JsonIgnore
	public PropertyMapper getAllowedProperties()
	{
		return ALLOWED_PROPERTIES;
	}

	public QueryParams collectProperties()
	{
		return getAllowedProperties().getValues(this);
	}
	
	@JsonIgnore
	public QueryParams getPropertiesToReplace()
	{
		// Uses getAllowedProperties for both the names and the collection, so a subclass override
		// changes both together; PROPERTY_NAMES_D extends the names, and PROPERTY_NAMES_B is also
		// passed to collectValues.
		final String[] replaceableNames=ArrayUtils.addAll(getAllowedProperties().getNames(),PROPERTY_NAMES_D);
		return getAllowedProperties().collectValues(replaceableNames,this,null,PROPERTY_NAMES_B);
	}
	
	public synchronized void setAttribute(final String key,final Object val)
	{
		try
		{
			// ConcurrentHashMap rejects a null key or value with NullPointerException, which the
			// empty catch swallows, so a null value is not stored and any earlier value stays.
			attributes.put(key,val);
		} catch (final Exception e)
		{
		}
	}
	
	public synchronized Integer getAttributeInt(final String key)
	{
		try
		{
			final Object valObj=attributes.get(key);
			if (valObj==null)
				return null;
			// As with getIntProperty, a missing key and an unparseable value both give null.
			return Integer.parseInt(valObj.toString());
		} catch (final Exception e)
		{
			return null;
		}
	}
	
	public synchronized Boolean getAttributeBoolean(final String key)
	{
		try
		{
			final Object valObj=attributes.get(key);
			if (valObj==null)
				return null;
			return Boolean.parseBoolean(valObj.toString());
		} catch (final Exception e)
		{
			return null;
		}
	}
	
	public synchronized String getAttributeString(final String key)
	{
		try
		{
			final Object valObj=attributes.get(key);
			if (valObj==null)
				return null;
			return valObj.toString();
		} catch (final Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Per-user data the device sends in chunks (0x338): the first chunk sets it, beginning with
	 * the type byte and three pad bytes, later chunks are appended, and saveData stores it.
	 */
	public synchronized void setSpecialData(final byte[] data)
	{
		specialData=data;
	}

	public synchronized void appendData(final short sequence,final byte[] data)
	{
		// Chunks without a first chunk before them are dropped.
		if (specialData!=null&&data!=null)
			specialData=ArrayUtils.addAll(specialData,data);
	}

	@JsonIgnore
	public synchronized int getDataType()
	{
		return(specialData==null||specialData.length==0)?0:specialData[0];
	}

	/**
	 * Stores the collected data, without its type header, under the user (user "1", the device-wide
	 * data, when there is none) and this device, and drops the buffer.
	 */
	public synchronized ResultCode saveData(final User user,final int localPort,final String remoteAddr,final int remotePort)
	{
		if (specialData==null)
			return ResultCode.NOTHING_TO_DO;
		final int type=getDataType();
		final byte[] data=Arrays.copyOfRange(specialData,Math.min(4,specialData.length),specialData.length);
		specialData=null;
		final ResultCode rc=ServerMain.getLogStore().saveUserDeviceData(user==null?"1":user.getId(),getId(),type,data);
		LOG.debug("Device data type {} ({} bytes) from {}:{} (local port {}) saved: {}",type,data.length,remoteAddr,remotePort,localPort,rc);
		return rc;
	}

	/**
	 * The data of the given type that the user keeps for this device; empty when none is stored.
	 */
	public byte[] getWorkspaceList(final String userId,final byte type)
	{
		return ServerMain.getLogStore().getUserDeviceData(userId,getId(),type);
	}

	@JsonIgnore
	public long getTickLastPowerOff()
	{
		return tickLastPowerOff;
	}
	
	@JsonIgnore
	public void setTickLastPowerOff(final long tickLastPowerOff)
	{
		this.tickLastPowerOff = tickLastPowerOff;
	}
}
