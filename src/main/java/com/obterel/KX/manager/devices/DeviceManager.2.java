/*
 * Keeps the server's device registry. Transmitters, receivers, targets and video-wall presets each
 * sit in their own list owned by this manager, and devicesById is the pool of devices outside
 * those lists that the refresh paths read from. Devices move between the two sides through the
 * unmanage and refresh methods, which also attach or detach targets, post events on eventBus, and
 * close or disconnect sessions. Parameter updates first turn a selection string into devices. They
 * then apply the known managed properties locally and pass any keys left over to the device or to
 * a batch action. Receiver queries add power, group, permission and video-wall rules on top of the
 * loaded receiver list.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.Authenticator;
import com.obterel.KX.manager.session.KxSessionManager;
import app.devicedb.ServiceException;
import devicedb.SystemEventObserver;
import app.event.DeviceDetailEvent;
import app.event.DeviceEvent;
import app.event.EventManager;
import app.event.ReceiverEvent;
import app.event.TargetEvent;
import app.manager.facade.QueryParams;
import users.User;
import util.StringUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 负责控制设备管理和操作的核心类
 */
public class DeviceManager  {
	
	
	public static int  counter = 0;
	/**
	 * Supplies rows whose first column findClients treats as receiver ids to hide when
	 * filterGroups is set.
	 */
	SystemEventObserver alarmFileSaver;
 
	private Authenticator  permissions;
	private  KxSessionManager  sessionManager;
	final TransmitterList transmitters = new TransmitterList(this);
	
	private final ReceiverList receivers = new ReceiverList(this);
	final TargetList   targets   = new TargetList(this);
	
	private final DeviceList2   videoWalls  = new DeviceList2(this);

	EventManager  eventBus;
	
	private Account          currentAccount = null;
	/**
	 * Pool read by refreshReceiver and refreshTransmitter; a device found here is managed and then
	 * removed from the pool by id.
	 */
	private final ConcurrentHashMap<String, DeviceBase2> devicesById = new ConcurrentHashMap<String, DeviceBase2>();
	private FavoriteSorter deviceSync = null;
	public static final Byte FLAG_1  = (byte)0x01;
	public static final Byte FLAG_2  = (byte)0x02;
    public static final Byte FLAG_16  = (byte)0x10;
	public static final Byte FLAG_17  = (byte)0x11;
	public static final Byte FLAG_18  = (byte)0x12;
	public static final Byte FLAG_32  = (byte)0x20;
	public static final String   DEFAULT_ID = "0000000000000000";
	/**
	 * Each BIT_ value is the power of two its suffix names, e.g. BIT_8 = 1 << 3 = 8.
	 */
	public static final int   BIT_8   = (1 << 3);
	public static final int   BIT_1   = (1 << 0);
	public static final int   BIT_16  = (1 << 4);
	public static final int   BIT_32  = (1 << 5);
	public static final int   BIT_64  = (1 << 6);
	public static final int   BIT_128 = (1 << 7);
	public static final int   BIT_256 = (1 << 8);
	public static final int   BIT_512 = (1 << 9);
	
	public static final int   MASK_3  = 3;
	public static final int   MASK_15 = 15;

	public static final int   CHANNEL_BASE = 5;
	public static final int   CHANNEL_LIMIT = 6;
	public static final int   ROLE_NINE   = 9;
	 

	
	/**
	 * Equal to Integer.MAX_VALUE.
	 */
	public static final int 	MAX_ID         = 2147483647;
	public static final int    SENTINEL_C     = 2147483135;
	public static final int    ERR_SECOND     = 2147483645;
	public static final int    LIMIT_HIGH     = 2147483646;
	public static final int 	SIZE_4096     = 4096;
	public static final int 	SIZE_8192  = 8192;
	
	public static final int    SIZE_16384     = 16384;
	
 
	/**
	 * 为指定索引批量生成测试配置
	 */
	private void createTestProfiles(int wallIndex, int endpointCount) {
		// Ids are built from wallIndex and i as two hex digits; e.g. wallIndex 3, i 10 gives
		// "2a1b1c13000a0000", 16 characters like DEFAULT_ID while wallIndex is one digit.
		for (int i = 0; i < endpointCount; i++) {
			String suffix = String.format("%02x",  i);
			this.addTestProfile(wallIndex, i, "2a1b1c1"+wallIndex+"00"+suffix+"0000", "1a1b1c1"+wallIndex+"00"+suffix+"0000");
		}
    }
 
	private void addTestProfile(int index, int i, String string, String string2) {
        
		// Locking videoWalls serializes concurrent inserts made through this method.
		synchronized(this.videoWalls) {
			try {
				Device device = new Device("", "profile_" + index +"@" +i,"This is a test Profile" + i, "KE", 1);
				PresetItem[] items = new PresetItem[1];
				items[0] = new PresetItem(1, string, string2, null);
				device.setItems(items);
				// addNew returns the stored object, so the id printed below comes from that object
				// and not from the one built above.
				device = (Device) this.videoWalls.addNew(device);
				System.err.println( " Test Profile added: " + device.getId());
				
			} catch (ServiceException e) {
				// A failed insert is only logged, so createTestProfiles goes on with the next
				// index.
				System.err.println( " Test Profile add  Failed:   " +e.toString());
				
			}
			
		}
	}
	
	
 
	/**
	 * 将指定设备从受管理列表中取出并标记为未管理
	 * @param device 要取消管理的设备
	 * @return 被取出的设备，不存在时为null
	 */
	private DeviceBase2 unmanageDevice(DeviceBase2 device) {
		DeviceBase2 retVal = null;
		String id = device.getId();
		if(device instanceof TransmitterDevice){
			// Transmitters are taken from the transmitter list and lose their status-monitor
			// entry; any other device type is looked up in the receiver list.
			retVal = (DeviceBase2)this.transmitters.takeById(id);
			ServerMain.getStatusMonitor().clearStatus(id);
		}else{
			retVal = (DeviceBase2)this.receivers.takeById(id);
		}
		// A null result means the id was not in the chosen list, so nothing is flagged or handed
		// on.
		if (retVal != null){
			retVal.setManaged(false);

			// Only a powered-on device is passed to putDevice; an offline one is not passed on.
			if(retVal.isPowerOn())putDevice(retVal);
		}
		return retVal;
	}
	
	
	/**
	 * 将指定发送端从受管理记录中注销
	 * 同时同步其关联目标并断开相关会话
	 * @param device 要注销的发送端
	 * @param sessionId 发起操作的会话ID
	 */
	public void unmanageTransmitter(TransmitterDevice device, String sessionId){
		
		// The event goes only to the calling session, and only when the device was managed. Target
		// sync and the session disconnect run either way, so calling this on an unmanaged
		// transmitter still refreshes its targets.
		if(device.isManaged()){
			unmanageDevice((DeviceBase2)device);
			this.eventBus.enqueueForSession(new DeviceDetailEvent(262, device), sessionId);
		}
		syncAssociatedTargets(device);
		disconnectSessions(true);
	}
	
	/**
	 * 将指定接收端从受管理记录中注销，离线时同时清除其组及预置绑定
	 */
	public void unmanageReceiver(RxDevice device, String sessionId){
		
		if(device.isManaged()){
			this.unmanageDevice((DeviceBase2)device);
			this.eventBus.enqueueForSession(new ReceiverEvent(262, device), sessionId);
		}
		// Group and preset bindings are cleared only for an offline receiver; an online one keeps
		// them after being unmanaged.
		if(!device.isPowerOn()){
			clearReceiverBindings(device);
		}
		closeSessions(true);
	}
 
	
	/**
	 * 清除设备接收器的绑定关系
	 * 包括移除关联的组及预置管理
	 * @param device 待处理的设备实例
	 */
	
	private void clearReceiverBindings(RxDevice device) {
		String id= device.getId();
		// At most one group and one video wall are removed, each found by the receiver id, and
		// both removals pass a null session id.
		RxGroup g = this.findGroupByMember(id);
		if(g!=null){
			this.removeGroup(null, g.getId());
		}
		Device pst = this.findVideoWall(id);
		if(pst!=null){
			this.removePreset(null, pst.getId());
		}
		
		
		
	}

	
 
	/**
	 * 将未管理列表中的接收端转为受管理，并按全局设置更新其登录要求
	 * @param device 需要处理的接收端
	 */
	private void refreshReceiver(RxDevice device) throws ServiceException {
		

		String id = device.getId();
		// The instance taken from devicesById is the one that gets managed; the argument only
		// supplies the id. Nothing happens when the pool has no entry.
		RxDevice dev = (RxDevice)this.devicesById.get(id);
		if(dev != null){
			this.manageDevice(dev);
			// The login flag is reset from the global setting on every move into the managed list,
			// replacing any per-device value.
			dev.setLoginRequired(ServerMain.getGlobalSettings().isRxLoginRequired());
			this.removeDevice(id);
			this.closeSessions(true);
		}
		
	}
	
	/**
	 * 将未管理列表中的发送端转为受管理，并挂接其目标
	 * 
	 * @param device 需要处理的发送端
	 */
	private void refreshTransmitter(TransmitterDevice device) throws ServiceException {
		
		String id = device.getId();
		TransmitterDevice dev = (TransmitterDevice)this.devicesById.get(id);
		// Same move as refreshReceiver, but the target wiring must also be done for a transmitter.
		if(dev == null) return;
		this.manageDevice(dev);
		// If attachTargets throws ServiceException, removeDevice is never reached and the device
		// stays in devicesById although manageDevice has already run.
		this.attachTargets(dev);
		this.removeDevice(id);
		this.disconnectSessions(true);
		this.scheduleSyncTask(id, "_moveInManagered");
		
	}
	
	public void attachTargets(TransmitterDevice device) throws ServiceException {
		
		String id = device.getId();
		// First pass: every associated target that is not bound re-reads its transmitter state
		// from this device; a null or empty map skips this.
		Map<String, DeviceTarget> map = device.getAssociatedTargets();
		if(map!=null&&map.size()>0){
			for(DeviceTarget dev: map.values()){
				if(!dev.isBound())
					dev.syncTxStatus(device);
			}
		}
		
	
		DeviceTarget tar = null;
		// The containsKey check and addNew both run under the manager lock, so callers that hold
		// this lock cannot add a second target for the same transmitter id.
		synchronized(this){
			if(!this.targets.containsKey(id)){
				 // An existing bound target is registered again on the device through addTarget;
				 // otherwise a new BoundReceiver wraps the device and addTarget is not called
				 // here.
				 tar = device.getBoundTarget();
				if(tar == null){
					tar = new BoundReceiver(device); 	
				}else{
					device.addTarget(tar);
				}
				
				this.targets.addNew(tar);
				this.eventBus.enqueue(new TargetEvent(513, tar));
			}
			
		}
	}
	
	/**
	 * 取消设备之间的绑定关系
	 * @param device 需要处理的设备对象
	 */
	public void detachTargets(TransmitterDevice device){

		String id = device.getId();
		// The target keyed by the transmitter's own id is removed from both the target list and
		// the device.
		DeviceTarget tar = (DeviceTarget)this.targets.getById(id);
		if(tar != null){
			this.removeTarget(id);
			device.removeTarget(tar);
		}
	
		Map<String, DeviceTarget> map = device.getAssociatedTargets();
		if(map!=null&&map.size()>0){
			// The loop runs over a copied array, so device.removeTarget can change the associated
			// map without affecting the iteration.
			DeviceTarget[] array = map.values().toArray(new DeviceTarget[0]);
			for(DeviceTarget dev: array){
				
				// Non-bound targets are released only while the transmitter is offline. Every
				// target here that is not a BoundReceiver is cast to TxMappedDevice.
				if(dev != null && !(dev instanceof BoundReceiver) && !device.isPowerOn()){
					device.removeTarget(dev);
					
					((TxMappedDevice)dev).clearTx(device);
				}
			}
		}
	}
	
	
	/**
	 * 将旧传输器替换为新传输器，并更新所有相关设备映射表
	 * @param oldDev 原始的传输设备
	 * @param newDev 新增的替代传输设备
	 */
	public void replaceTransmitter(TransmitterDevice oldDev, TransmitterDevice newDev, String sessionId) throws ServiceException{
		
		String id2 = oldDev.getId();
		String id = newDev.getId();
		DeviceTarget targetTmp2 = oldDev.getBoundTarget();
		DeviceTarget targetTmp = newDev.getBoundTarget();
		// Only when both transmitters own a bound target is the old one unlinked from the new one
		// and the new one rebound for the session.
		if(targetTmp2!=null&&targetTmp!=null){
			targetTmp.removeTarget(targetTmp2);
			this.rebindTarget(sessionId, targetTmp);
		}
		
		// ensureLoaded may throw ServiceException after the bound-target step above has already
		// been applied.
		DeviceTarget[] targets = (DeviceTarget[])this.targets.ensureLoaded();
		for(DeviceTarget tar: targets){
			if(tar == null)
				continue;
			// A BoundReceiver carrying the old id is not rebuilt; only its entry in deviceSync is
			// renamed from the old id to the new one.
			if(tar instanceof BoundReceiver){
				if(tar.getId().equals(id2)){
					this.deviceSync.updateItem(id2, id);
				
				}
				
			}else{
				// replaceTx reports whether this target referred to the old transmitter; only
				// changed targets get an event and are saved through updateTarget.
				boolean b = ((TxMappedDevice)tar).replaceTx( oldDev, newDev);
				if(b){
					this.eventBus.enqueue(new TargetEvent(515, tar));
					
					this.targets.updateTarget(tar);
				}
			}
		}
		
	}
	
	/**
	 * 更新指定设备的目标
	 * @param device 传入参数为要更新目标的设备对象
	 */
	public void syncTargets(DeviceBase2 device) {
		
		// Devices other than transmitters are ignored.
		if(device instanceof TransmitterDevice){
			
			TransmitterDevice txDevice = (TransmitterDevice)device;
			String id =txDevice.getId();

			for(DeviceTarget dev: this.targets.values()){
				if(dev.isBound()){
					// If the scan meets the transmitter's own bound target and the transmitter
					// still exists, the method returns, so unbound targets later in iteration
					// order are not cleared. If the transmitter no longer exists, that target is
					// removed and the scan continues.
					if(id.equals(dev.getId())){
						if(!this.confirmTransmitterExists(id)){
							this.removeTarget(dev.getId());
						}else{
							return;
						}
						
					}				
				}else{
					((TxMappedDevice)dev).clearTx(txDevice); 
					
				}
			}
			
			
		}
	}
 
	/**
	 * 为所有未绑定的目标尝试关联指定的发送端
	 */
	private void refreshBindings(TransmitterDevice device) {
		
		for(DeviceTarget dev: this.targets.values()){
			// Bound targets are skipped; each unbound one checks its stored transmitter id against
			// this device.
			if(!dev.isBound())((TxMappedDevice)dev).assignTxIfIdMatches(device);
		}
		
	}
	
	/**
	 * 注销发送端的管理状态，若设备在线则重新连接
	 * @param device 传输设备对象的引用
	 */
	private TransmitterDevice  registerTransmitter(String sessionId, TransmitterDevice device){

		// The device is always unmanaged first; connectDevice is then called only for a powered-on
		// device.
		unmanageTransmitter(device, sessionId);
			if(device.isPowerOn()){
				connectDevice((DeviceBase2)device, 0);
			}
		return device;
	}
	
	/**
	 * 添加多个发送设备
	 * @param deviceIds 要添加的设备ID列表，每个设备ID之间用逗号分隔
	 * @return 只有一个设备时返回该设备，否则异步处理并返回null
	 */
	public  TransmitterDevice  addTransmitters(String sessionId, String deviceIds) {
		
		// Exactly one match is registered synchronously and returned. Two or more are handed to
		// dispatchToDevices with a BvActionCallback and null is returned, and no match also
		// returns null.
		TransmitterDevice[] array = getTransmittersByIds(deviceIds.split(","));
		if(array.length ==1){
			return  registerTransmitter(sessionId,  array[0]);	
		}else if(array.length > 1){
			this.dispatchToDevices( array, new BvActionCallback(this, sessionId),100);
		}
		
		return null;
		
	}
	
	
	/**
	 * 设置多个设备的参数，并为每个设备发送事件
	 * @param sessionId 客户会话ID
	 * @param deviceIds 要配置的设备ID列表，多个ID之间用逗号分隔
	 * @param filters 要设置的参数
	 * @return 返回操作结果代码
	 */
	public ResultCode setDeviceParameters(String sessionId, String deviceIds,QueryParams filters) {
		 
		// Each selected device gets an event for this session before any parameter is applied.
		DeviceBase2[] array = findDevicesByFilter(2147483643, deviceIds);
		for(int i = 0; i < array.length; i++){
			DeviceBase2 dev = array[i];
			 this.eventBus.enqueueForSession(new DeviceEvent(276, dev), sessionId);
		}

		return applyParamsAndRun(array, filters, sessionId);
	}

	private DeviceBase2[] findTargetsByIds(int filterFlags, String[] ids) {
		DeviceBase2[] list = null;
		// A zero flag skips filterDevices. When ids are present, ArrayUtils.addAll appends the id
		// matches to the filtered list, or copies them if that list is null. Flag 0 with no ids
		// returns null.
		if (filterFlags != 0) {
			list = filterDevices(filterFlags);
		}
		if (ids != null && ids.length > 0) {
			list = (DeviceBase2[])ArrayUtils.addAll(list, getDevicesByIds(ids));
		}
		return list;
	}

	private DeviceBase2[] findDevicesByFilter(int baseFlags, String deviceIds) {
		if (deviceIds == null) return null;
		DeviceBase2[] result = null;
		
		// "all", "managed" and "unmanaged" select by flags, ORing 1 or 2 into baseFlags. Any other
		// string is a comma list of ids looked up with flag 0, so baseFlags is ignored; a null
		// string gives null.
		if (deviceIds.equals("all")) {
			result = findTargetsByIds(baseFlags, null);
		} else if (deviceIds.equals("managed")) {
			result = findTargetsByIds(baseFlags | 1, null);
		} else if (deviceIds.equals("unmanaged")) {
			result = findTargetsByIds(baseFlags | 2, null);
		} else {
			result = findTargetsByIds(0, deviceIds.split(","));
		}
		return result;
	}

	/**
	 * 根据指定条件过滤并返回目标设备数组
	 * @param filterMask 过滤器掩码，指定要应用的过滤条件
	 * @param clientId 与过滤条件相关的客户端ID
	 * @return 匹配条件的DeviceTarget数组，若无可用目标则返回null
	 */
	public DeviceTarget[] findTargetsByFilter(int filterMask, String clientId) {
		DeviceTarget[] targetList=null;
		// Bit 0x1000 takes candidates from getPcsForUser for clientId. Otherwise the full loaded
		// target list is used, and a load failure yields null.
		if((filterMask&0x1000)!=0){
			targetList = getPcsForUser(clientId);
					
		}else{
			try {
				targetList = (DeviceTarget[])this.targets.ensureLoaded();
			} catch (ServiceException e) {
				 e.printStackTrace();
				 return null;
			}
		}
		
		if(targetList==null)
			return null;
		
		// If neither 0x2000 nor 0x4000 is set, targets are not filtered by binding. Otherwise
		// 0x2000 keeps bound targets and its absence keeps unbound ones. E.g. 0x4000 gives b =
		// false, so only unbound targets stay, while 0x6000 acts like 0x2000.
		if((filterMask&0x6000)==0)
			return targetList;
		
		DeviceTarget[] array = new DeviceTarget[targetList.length];
		int index = 0;
		boolean b = ((filterMask&0x2000)!=0);
		for(DeviceTarget tar: targetList){
			if(tar.isBound() ==  b){
				array[index++] = tar;
			}
		}
		return Arrays.copyOf(array, index);
	}

	/**
	 * 根据指定的条件和标识符从目标对象中过滤出符合要求的目标对象数组
	 * @param filterMask 过滤条件的掩码
	 * @param targetIds 要检查的目标对象ID数组
	 * @param clientId 可选的客户端ID，用于筛选特定客户端的目标对象（可能为null）
	 * @return 满足过滤条件且匹配目标对象ID的DeviceTarget数组，如果没有找到满足条件的目标则返回空数组
	 */
	public DeviceTarget[] findTargetsByIdsAndFilter(int filterMask,String[] targetIds, String clientId) {
		DeviceTarget[] array = findTargetsByFilter(filterMask, clientId);
		List<DeviceTarget> vector = new ArrayList<DeviceTarget>();
		// Matching targets keep the order of the filtered list, not of targetIds; a duplicate id
		// in targetIds adds nothing extra.
		for(DeviceTarget tar: array){
			if(ArrayUtils.contains(targetIds, tar.getId())){
				vector.add(tar);
			}
		}
		return vector.toArray(new DeviceTarget[0]);
	}
 

	private DeviceTarget[] findTargetsByFilterAndScope(int baseFlags, String deviceIds, String clientId) {
		if (deviceIds == null) return null;
		DeviceTarget[] result = null;
		
		// "bound" and "unbound" add 0x2000 or 0x4000 to baseFlags; other strings are split on
		// commas and matched after applying baseFlags alone.
		if (deviceIds.equals("all")) {
			result = findTargetsByFilter(baseFlags, clientId);
		} else if (deviceIds.equals("bound")) {
			result = findTargetsByFilter(baseFlags | 0x2000, clientId);
		} else if (deviceIds.equals("unbound")) {
			result = findTargetsByFilter(baseFlags | 0x4000, clientId);
		} else {
			result = findTargetsByIdsAndFilter(baseFlags, deviceIds.split(","), clientId);
		}
		return result;
	}

	/**
	 * 按客户端账号范围查找目标设备
	 * @param deviceIds 目标选择条件（all、bound、unbound或逗号分隔的ID）
	 * @param clientId 客户端ID
	 */
	private DeviceTarget[] findBoundTargets(String deviceIds,  String clientId) {
		// 4096 is 0x1000, so candidates come from getPcsForUser(clientId) before the scope filter.
		return findTargetsByFilterAndScope(4096, deviceIds, clientId);
	}
	
	private DeviceTarget[] findUnboundTargets(String deviceIds,  String clientId) {
		// Mask 0 starts from the whole target list.
		return findTargetsByFilterAndScope(0, deviceIds, clientId);
	}

	/**
	 * 设置所选设备的参数
	 * @param sessionId 会话标识符
	 * @param param 设备选择条件（all、managed、unmanaged或逗号分隔的ID）
	 * @return 返回一个表示操作结果的ResultCode
	 */
	public ResultCode setDevicesParameters(String sessionId, String param, QueryParams params) {
		
		// "managed" and "unmanaged" reach filterDevices with flags 1 and 2 alone; an id list is
		// looked up directly.
		return applyParamsAndRun(findDevicesByFilter(0, param), params, sessionId);
	}
	
	/**
	 * 应用一组查询参数到给定的设备数组中
	 */
	private ResultCode applyParamsToAll(DeviceBase2[] array, QueryParams params) {
		
		// isManaged records whether any managed property was touched; the linkCNID branch does not
		// set it.
		boolean isManaged = false;
		
		String accountId = this.currentAccount.getId();
		
		// Keys are handled in PROPERTY_NAMES_D order. Each key is applied to every device before
		// the next one, then removed from params, so later steps see only the keys left over.
		for(int i = 0; i < DeviceBase2.PROPERTY_NAMES_D.length; i++){
			String s = DeviceBase2.PROPERTY_NAMES_D[i];
			String v = params.get(s);
			if(params.containsKey(s)){

				for(int j=0; j<array.length;j++){
					DeviceBase2 dev = array[j];
					if(dev == null)continue;
					
					if(s.equalsIgnoreCase("location")){
						
						// location is resolved through getAccountId; an empty result falls back to
						// the current account's id.
						String id = getAccountId(v);
						if(!StringUtil.isEmpty(id)){
							dev.setLocationId(id);
						}else{
							dev.setLocationId(accountId);
						
						}
						isManaged = true;
					}else if(s.equalsIgnoreCase("locationId")){
						Account loc = null;
						// An empty value, "-1" or "0" means the current account. Any other value
						// must name an existing account, or PARAMETERS_ERROR is returned at once;
						// devices earlier in the array stay changed and the key stays in params.
						if((StringUtil.isEmpty(v)||"-1".equals(v))|| "0".equals(v) ){
							dev.setLocationId(accountId);
						}else{
							loc =   this.getAccountById(null, v);
							if(loc != null){
								dev.setLocationId(v);
							}else{
								return ResultCode.PARAMETERS_ERROR;
							}
						}
						isManaged = true;
					}else if(s.equalsIgnoreCase("loginRequired")){
						if(dev instanceof RxDevice){
							((RxDevice)dev).setLoginRequired("1".equals(v));
						}
						isManaged = true;
					}else if(s.equalsIgnoreCase("perm")){
						if(dev instanceof RxDevice){
							if(v!=null){
								// A value that fails Byte.parseByte, such as "300", leaves b at 0,
								// so the receiver gets permission 0; a null value leaves the
								// permission untouched.
								byte b = 0x00;
								try{
									b = Byte.parseByte(v);
								}catch(Throwable t){}
								((RxDevice)dev).setPerm(b);
							}
						}
						isManaged = true;
					}else if(s.equalsIgnoreCase("rfIdOption")){
						// A non-numeric value makes Integer.parseInt throw NumberFormatException
						// out of this method; the same holds for alarmEffect.
						if(dev instanceof TransmitterDevice){
							if(v!=null){

								((TransmitterDevice)dev).setRfIdOption(Integer.parseInt(v));
							}
						}
						isManaged = true;
						
					}else if(s.equalsIgnoreCase("alarmEffect")){
						if(v!=null){

							dev.setAlarmEffect(Integer.parseInt(v));
						}
							
						isManaged = true;
						
					}else if(s.equalsIgnoreCase("linkCNID")&&dev instanceof TransmitterDevice){
						// For transmitters, linkCNID is passed straight to the status monitor and
						// does not count as a managed change.
						ServerMain.getStatusMonitor().linkDevice(v, "linkTxID", dev.getId());
					}
					 
				}	
				params.remove(s);
			}
		}
		
		// Managed settings are applied at once when no other keys remain or the device is offline;
		// otherwise the device is only marked dirty.
		if(isManaged){
			for(int j=0; j<array.length;j++){
				DeviceBase2 dev = array[j];
				if(dev == null)continue;
				if(params.size()== 0 || !dev.isPowerOn())
					applyManagedSettings(dev);
				else
					dev.setDirty(true);
			}
		}
		return ResultCode.SUCCESS;
	
	}

	 
	/**
	 * 按标志和ID对设备执行参数设置动作
	 * @param sessionId 会话标识符
	 * @return 动作执行的结果码
	 */
	public ResultCode setParametersByIds(short flags, String[] ids, String sessionId, String params) {
		// Runs a ValueCallback bound to this session over the devices chosen by flags and ids.
		ValueCallback action = new ValueCallback(this, sessionId);
		return runActionOnIds(action, flags, ids);
	}
	
	private ResultCode applyParamsAndRun(DeviceBase2[] array, QueryParams params, String sessionId) {
		// A null or empty selection returns NOTHING_TO_DO without touching params.
		if(array==null || array.length ==0)
			return ResultCode.NOTHING_TO_DO;
		
		
		// A single device goes through applyParamsToDevice, which can report DEVICE_IS_OFFLINE.
		if(array.length ==1){
			return applyParamsToDevice(array[0], params);
			
		}
		// PowerOnAction receives params after applyParamsToAll has removed the managed keys, so
		// the batch action carries only the remaining ones.
		applyParamsToAll(array, params);
		 PowerOnAction action = new PowerOnAction(this, params);
		 return runActionOn( action, array);
	
	}
	

	/**
	 * 按标志和ID查找设备并应用参数
	 */
	public  ResultCode applyParametersByIds(short flags, String[] ids, QueryParams params,  String sessionId ) {
		
		// The short flags widen to int; flag 0 means only ids are used.
		return applyParamsAndRun(findTargetsByIds(flags, ids),  params, sessionId);
	}
 
	/**
	 * 应用一组查询参数到一个目标设备并执行相应的操作
	 * @param target 目标设备对象
	 * @param params 包含要应用于目标设备的参数的查询参数对象
	 * @return 操作结果代码
	 */
	public ResultCode applyParamsToDevice(DeviceBase2 target,QueryParams params) {

		if(target == null){
			return ResultCode.DEVICE_NOT_FOUND;
		}
	
		ResultCode retVal = applyParamsToAll(new DeviceBase2[]{target}, params);
		
		// Keys left after the managed ones are stripped must be sent to the device. An offline
		// device then yields DEVICE_IS_OFFLINE although the managed part was already applied, and
		// an online one returns the result of applyParams instead of the local one.
		if(params.size() > 0){
			if(!target.isPowerOn()){
				return	ResultCode.DEVICE_IS_OFFLINE;
			}
			retVal = target.applyParams(params);
		}
		return retVal;
	}

	public  boolean containsId(String rxId, String[] array) {

		boolean b = false;
		// A null array yields false; otherwise a linear scan stops at the first equal id.
		if(array!=null){
			for(String id: array){
				if(id.equals(rxId))
					return true;
			}
		}
		return b;
	}
	
	public int clientCount(){
		// Counts every receiver in the managed list, whatever its power state.
		return this.receivers.size();
	}
 

	public RxDevice[] findClients(boolean power, boolean filterGroups) throws ServiceException {
		RxDevice[] array = (RxDevice[])this.receivers.ensureLoaded();
		
		if(array == null){
			return null;
		}
		
		RxDevice[] returnList = new RxDevice[array.length];
		int index = 0;
		String[] idsInGroups = null;
		if(filterGroups){
			
			
			// The first column of each row is taken as a receiver id to hide. With no rows,
			// idsInGroups stays null and containsId excludes nothing.
			ArrayList vec = this.alarmFileSaver.getAllRows();
			
			int len2 = vec.size();
			if(len2 >0){
				idsInGroups = new String[len2];
				for(int i=0;i < len2;i++){
					Object[] datas = (Object[])vec.get(i);
					String groupId =(String) datas[0];
					idsInGroups[i] = groupId;  
				}
			}
		}
		
		String id;
		for(RxDevice dev: array ){
			if(power){
				if(!dev.isPowerOn()){
					continue;
				}
			}
			
			if(filterGroups){
				id = dev.getId();
				if(this.containsId(id, idsInGroups))
					continue;			
			}
			// returnList is sized for the worst case and trimmed to the kept count on return.
			returnList[index ++] = dev;
		}
		
		return Arrays.copyOf(returnList, index);
		
	}
 
	private RxDevice[] findClientsForUser(String sessionId, boolean power, boolean filterGroups) throws ServiceException {
		RxDevice[] array = findClients(power, filterGroups);
		if(array== null)
			return null;
		 
		// A session with no logged-in user gives null even though the clients were loaded.
		User user = this.sessionManager.getLoginUserBySessionId(sessionId);
		if(user == null)
			return null;
		
		// 非管理员时排除无权限的接收端
		if(!user.isAdmin()){
			ArrayList<RxDevice> vector =  new ArrayList<RxDevice>(Arrays.asList(array));
			// Only a receiver whose permission entry is exactly 0 is removed; receivers missing
			// from the permission map stay in the result.
			for(Map.Entry map: this.permissions.getPermissions(user.getId()).getRxPermList().entrySet()){
				String rxId = (String)map.getKey();
				int perm = ((Integer)map.getValue()).intValue();
				if(perm == 0){
					RxDevice device = findReceiver(rxId);
					if(device != null)
						vector.remove(device);
				}
			}
			// The array is rebuilt only when something was removed.
			if(vector.size() != array.length){
				array = new RxDevice[vector.size()];
				vector.toArray(array);
			}
		}
		return array;
	}

	/**
	 * 检查指定组的成员ID是否全部属于给定列表
	 *
	 * @param group 需要检查的组对象
	 * @param rxIds 接收端ID列表
	 * @return 组有成员且全部在列表中则返回true，否则返回false
	 */
	private boolean allMembersIn(RxGroup group, ArrayList<String> rxIds) {
		boolean b = true;
		String[] array = group.getMemberIds();
		// A group with no members counts as not contained. The loop does not stop early; e.g.
		// members A, B with list [A] clears b on B and returns false.
		if(array == null || array.length ==0)
			b = false;
		else{
			for(String id: array){
				if(!rxIds.contains(id)){
					b = false;
				}
			}
		}
		return b;
	}

	/**
	 * 检查视频墙的所有非空接收端ID是否都在给定列表中
	 * @param device 视频墙设备实例
	 * @param vector 接收端ID列表
	 * @return 列表非空、视频墙有接收端且全部在列表中则返回true，否则为false
	 */
	private boolean allWallRxIn(Device device, ArrayList<String> vector){
		
		if(vector == null || vector.size() == 0 )
			return false;
		
		boolean b = true;
		String[] array = device.getVideoWallRxIds();
		// Slots that StringUtil.isEmpty reports as empty are skipped, so only filled slots must be
		// in the list.
		if(array == null || array.length ==0)
			b = false;
		else{
			for(String id: array){
				if(!StringUtil.isEmpty(id) && !vector.contains(id)){
					b = false;
				}
			}
		}
		return b;
	}

	/**
	 * 查找当前用户可见的接收端
	 * 非管理员时排除成员不完全在其权限内的组及视频墙所含的接收端
	 * @param sessionId 用户的会话标识符，用于验证权限
	 * @param online 是否仅返回在线的设备
	 */
	public  RxDevice[]  findVisibleClients(String sessionId, boolean online, boolean filterGroups) throws ServiceException {
		// Starts from the power- and group-filtered view already reduced by per-receiver
		// permissions.
		RxDevice[] array = findClientsForUser(sessionId,online,  filterGroups);
		if(array== null)
			return null;
		 
		User user = this.sessionManager.getLoginUserBySessionId(sessionId);
		if(user == null)
			return null;
		
		if(!user.isAdmin()){
			// 组或视频墙的接收端未全部在用户权限内时，排除其所有接收端
			ArrayList<String> permRxs = new  ArrayList<String>();
			// The permitted set is fetched again without power or group filtering, so an offline
			// permitted member still counts when a group or wall is judged.
			RxDevice[] permDevs = findClientsForUser(sessionId,false,  false);
			for(RxDevice dev: permDevs){
				permRxs.add(dev.getId());
			}
			
			ArrayList<RxDevice> vector =  new ArrayList<RxDevice>(Arrays.asList(array));
			String[] values;
			
			RxGroup[] groups = getGroups2();
			if(groups!= null){
				for(RxGroup group: groups){
					// If any member is outside the permitted set, all members are hidden,
					// permitted ones included; e.g. group {A, B} with only A permitted hides A.
					if(!allMembersIn(group, permRxs)){
						 values = group.getMemberIds();
						if(values !=null){
							for(String id: values){
								RxDevice device = this.findReceiver(id);
								if(device != null)
									vector.remove(device);
							}
						}
		
					}
					
				}
			}
			
			// Walls follow the same all-or-nothing rule, but only entries flagged isVideoWall are
			// checked, and empty slots are skipped.
			Device[] videoWalls = (Device[])this.videoWalls.ensureLoaded();
			if(videoWalls!= null){
				for(Device wall: videoWalls){
					if(wall.isVideoWall()){
						 if(!allWallRxIn(wall, permRxs)){
							 values = wall.getVideoWallRxIds();
							 if(values !=null){
								for(String id: values){
									if(id == null || id.isEmpty())
										continue;
									RxDevice device = this.findReceiver(id);
									if(device != null)
										vector.remove(device);
								}
							 }
						 }
					}
				}
			}

			if(vector.size() != array.length){
				array = new RxDevice[vector.size()];
				vector.toArray(array);
			}
		}
		return array;
	}
	 

 
	/**
	 * 查找可参与给定接收端当前连接的在线接收端
	 * 启用检查时，只保留属于视频墙或对所连接目标具有相应权限的接收端
	 * @param sessionId 用于查找连接的会话标识符
	 * @param device 正在连接的接收设备
	 */
	public  RxDevice[]  findConnectingPeers(String sessionId, RxDevice device) {
		
		 RxDevice[] array = null;
		// Returns null unless the device has a current connection.
		if(device != null && device.getConnecting() != null){
			
			try {
				array = findVisibleClients(sessionId, true,  false);
				boolean b1 = ServerMain.getGlobalSettings().isConnectCheckEnabled();
				// With the global connect check off, the visible online list is returned
				// unfiltered.
				if(array!=null  && b1){
					byte b = device.getConnecting().getMode();
					 String sTargetId = device.getConnecting().getTargetId();
					 
					 RxDevice[] array2 = new RxDevice[array.length];
					 int index = 0;
					 int perm = 0;
					 for(RxDevice dev: array){
						 // Receivers that belong to a video wall skip the login and permission
						 // test.
						 Device w = this.findVideoWall(dev.getId());
						 if(w != null){
							 array2[index++] = dev;
							 continue;
						 }
						 
						 if(!dev.isLogined())
							 continue;
						 
						 perm = (getSessionPerm(dev.getSessionId(), sTargetId));
	
						 // The session permission must share a bit with the connection mode; e.g.
						 // mode 0x02 with perm 0x03 keeps the receiver, and perm 0x01 drops it.
						 if((perm &b) !=0){
							 array2[index++] = dev;
						 }
					 }
					 array =  Arrays.copyOf(array2, index);
				}
				
				
			} catch (ServiceException e) {
				 // A ServiceException from findVisibleClients leaves array null.
				 e.printStackTrace();
			}
			
			
		}
		return array;
	}

	/**
	 * 查找指定会话用户有权限的在线接收端
	 *
	 * @param sessionId 会话标识符
	 * @return 找到的RxDevice对象数组，如果没有找到或出现错误则为null
	 */
	public  RxDevice[] findClientsSafe(String sessionId) {
		RxDevice[] array = null;
		try {
			// Online receivers only, with no group filtering; a load failure is logged and null is
			// returned.
			array = findClientsForUser(sessionId, true, false);
		} catch (ServiceException e) {
			 e.printStackTrace();
		}
		return array;
		 
	}
	

	 
	/**
	 * 返回所有需要登录的接收端
	 */
	public RxDevice[] findLoginRequiredClients() {

		RxDevice[] array2  = null;
		Collection<RxDevice> list = this.receivers.values();
		// Sized to the list size at this moment and trimmed after the scan.
		array2 = new RxDevice[list.size()];
		int index = 0;
		for(RxDevice v: list){
				if(v.isLoginRequired()){
					array2[index] =  v;
					index ++;
				}
		}
		return Arrays.copyOf(array2, index);
	}

	/**
	 * 返回所有不需要登录的接收端
	 */
	 
	public RxDevice[] findNonLoginRequiredClients() {
		RxDevice[] array2  = null;
		Collection list = this.receivers.values();
		array2 = new RxDevice[list.size()];
		int index = 0;
		for(Object v: list){
			RxDevice de = (RxDevice)v;
			// Keeps exactly the receivers findLoginRequiredClients leaves out, taken from the same
			// list.
			if(!de.isLoginRequired()){
				array2[index] =  (RxDevice)v;
				index ++;
			}
		}
		return Arrays.copyOf(array2, index);
	}

 }
