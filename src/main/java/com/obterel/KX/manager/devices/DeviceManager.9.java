package com.obterel.KX.manager.devices;
import java.util.ArrayList;
import java.util.Arrays;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import account.User;
import client.ClientProxy;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.KxSessionManager;
import app.event.DcJackEvent;
import app.event.EventManager;
import playback.LicenseManager;
import playback.Preview;
import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import util.DeviceTaskManager;
import util.StringUtil;
import app.vm.VmPollTask;

public class DeviceManager
{
	static final Logger logger=Log.getLogger(DeviceManager.class);
	public static int checkcount=0;
	public static final Byte DEVID_UNKNOWN=1;
	public static final Byte ROLE_RX=2;
	public static final Byte ROLE_RX_POWERED=0x10;//=16
	public static final Byte ROLE_RX_LOG_REQUIRED = 0x11;
	public static final Byte ROLE_RX_NO_LOG_REQUIRED=0x12;
	public static final Byte ROLE_TX_POWERED=0x20;
	public static final String RXID_NULL="0000000000000000";
	public static final int DEV_LINKSTATE_2=0x02;
	public static final int DEV_TYPE_64=0x40;
	public static final int DEV_TYPE_128=0x80;
	public static final int DEV_TYPE_256=0x100;
	public static final int MaxCHANNEL=5;
	public static final int RX_ROLE_ICS=9;
	public static final int MAXID_2147483647=Integer.MAX_VALUE;
	public static final int MINID_2147483642=Integer.MAX_VALUE-5;
	public static final int RS485=0x8000;
	public static final int JCF_2147483647=Integer.MAX_VALUE;
	public static final int JCF_2147483646=Integer.MAX_VALUE-1;
	public static final int JCF_2147483645=Integer.MAX_VALUE-2;
	
	BaseDataAccess alarmFileSaver;
	EventManager eventBus;
	private KxSessionManager sessionManager;
	private LicenseManager previewService;
	 
	final DeviceMonitor monitor = new DeviceMonitor(this);
	final TargetList targets = new TargetList(this);
	
	private boolean isPowerSupplyChanged2(DeviceBase2 dev, short[] pwr) {
		boolean b = false;
		if (pwr == null)
			return false;
		short[] pwr1 = dev.getPowerSupply();
		if (pwr1 == null)
			pwr1 = new short[pwr.length];
		int uType = 0;
		for (int i = 0; i < pwr.length; i++) {
			uType = ((pwr[i] & 0xff00) >> 8);
			if (uType < 1 || uType > 4)
				continue;
			int uNew = pwr[i] & 0xff;
			int uOld = pwr1[i] & 0xff;
			if (uNew != uOld) {
				b = true;

				if (uNew == 0x00 || uNew == 0x02) {
					if (uOld == 0x01){
						eventBus.enqueueForSession(new DcJackEvent(325, dev, uType), "");

					}
				}

			}
		}
		try {
			System.err.println("-----> judge isPowerSupplyChanged(" + dev.getIpStr() + ") " + "new:" + StringUtil.format(pwr) + " old:" + StringUtil.format(pwr1)
			 + " return:" + b);
		} catch (Exception e) {
		}

		return b;
	}
	
	public void reportPowerSupply(DeviceBase2 dev) {
		try {
			if (dev.getDeviceModel().getPowerSupplyCount() == 0)
				return;
			short[] pwr = dev.getPowerSupply();			
			if(pwr == null)
				return;
			short[] powerAlwaysOn = new short[pwr.length];
			for(int i = 0; i < pwr.length; i++)
			{
				powerAlwaysOn[i] =	(short) (pwr[i] | 0xFF);
			}
			setLinkStatus(dev, powerAlwaysOn, 2);
		} catch (Exception e) {
			logger.warn(" Exception: "+e.getMessage());
		}
	}
	
	public void reportSensorState(DeviceBase2 dev) {
		 setLinkStatus(dev, dev.getSensorStates(), 3);
	}
	
	public void updateAlarmData(DeviceBase2 dev, byte[] uAlarm) {
		try {
			boolean changed = true;
			byte[] alarm = dev.getTxAlarm();
			if (alarm != null) {
				int i = 0;
				while (i < uAlarm.length && alarm[i] == uAlarm[i])
					i++;
				if (i == uAlarm.length)
					changed = false;
			}

			if (changed) {
				dev.setTxAlarm(uAlarm);
				if(uAlarm[8]==1)				
					eventBus.alertDevice(326, dev);
				else
					eventBus.alertDevice(327, dev);
			}
			
			
			RxDevice[] rxs = getActiveReceivers();
			for (int i = 0; i < rxs.length; i++) {
				startReceiverTask((DeviceBase2)rxs[i], "UpdateRxTxsAlarm");
			}
		} catch (Exception e) {
			logger.warn(" Exception: "+e.getMessage());
		}

	}
	
	public void startReceiverTask(DeviceBase2 d, String tag) {
		RxDevice rx = null;
		if (d instanceof TransmitterDevice) {
			rx = ((TransmitterDevice) d).getBiTReceiver();
		} else
			rx = (RxDevice) d;
		if (rx == null)
			return;
		synchronized (DeviceTaskManager.class) {
			if (!DeviceTaskManager.isRunning(rx, ReceiverAlarmTask.class))
				new ReceiverAlarmTask(this, rx, tag).start();
		}
	}
	
	public String[] getReceiverIds() {
		RxDevice[] rxs = findNonLoginRequiredClients();
		String[] ret = new String[rxs.length];
		int i = 0;
		for (RxDevice rx : rxs)
			ret[i++] = rx.getId();
		return ret;
	}
	
	public void startStreamTask(ClientProxy proxy) {
		if (proxy == null)
			return;
		synchronized (DeviceTaskManager.class) {
			if (!DeviceTaskManager.isRunning(proxy, ReconnectTimer.class))
				new ReconnectTimer(this, proxy).start();
		}
	}
	
	public void startMrMonitors() {
		try {
			RxDevice[] rxs = getActiveReceivers();
			for(RxDevice rx : rxs) {
				if(rx.isMRReceiver()) {
					synchronized (DeviceTaskManager.class) {
						if(!DeviceTaskManager.isRunning(rx, VmPollTask.class)) {
							new VmPollTask(rx).start();
						}
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void startDeviceRefreshTask(ClientProxy proxy) {
		if (proxy == null)
			return;
		synchronized (DeviceTaskManager.class) {
			if (!DeviceTaskManager.isRunning(proxy, DeviceRefreshTask.class))
				new DeviceRefreshTask(this, proxy).start();
		}
	}

	public void startRefreshTimer(ClientProxy proxy) {
		if (proxy == null)
			return;
		synchronized (DeviceTaskManager.class) {
			if (!DeviceTaskManager.isRunning(proxy, RefreshTimer.class))
				new RefreshTimer(this, proxy).start();
		}
	}
	
	public void closeSessions(boolean isAdmin) {
		RxDevice[] rxs = getPoweredReceivers();
		ClientProxyRegistry status = ServerMain.getDeviceStatusCache();
		for (int i = 0; i < rxs.length; i++) {
			ClientProxy proxy = status.getProxyById(rxs[i].getId());
			if (proxy == null)
				continue;
			String sessionId = proxy.getSessionId();
			if (StringUtils.isNotEmpty(sessionId)) {
				if (isAdmin || isAdminSession(sessionId)) {
					startStreamTask(proxy);
				}
			}
		}
	}

	public void disconnectSessions(boolean isAdmin) {
		RxDevice[] rxs = getPoweredReceivers();
		ClientProxyRegistry status = ServerMain.getDeviceStatusCache();
		for (int i = 0; i < rxs.length; i++) {
			ClientProxy proxy = status.getProxyById(rxs[i].getId());
			if (proxy == null)
				continue;
			String sessionId = proxy.getSessionId();
			if (StringUtils.isNotEmpty(sessionId)) {
				if (isAdmin || isAdminSession(sessionId)) {
					startDeviceRefreshTask(proxy);
				}
			}
		}
	}

	public void releaseSessions(boolean isAdmin) {
		RxDevice[] rxs = getPoweredReceivers();
		ClientProxyRegistry status = ServerMain.getDeviceStatusCache();
		for (int i = 0; i < rxs.length; i++) {
			ClientProxy proxy = status.getProxyById(rxs[i].getId());
			if (proxy == null)
				continue;
			String sessionId = proxy.getSessionId();
			if (StringUtils.isNotEmpty(sessionId)) {
				if (isAdmin || isAdminSession(sessionId)) {
					startRefreshTimer(proxy);
				}
			}
		}
	}

	// true only for a logged-in user who is not an administrator
	private boolean isAdminSession(String sessionId) {
		User user = sessionManager.getLoginUserBySessionId(sessionId);
		if (user == null || user.isAdmin())
			return false;

		return true;
	}
	
	public DeviceTarget[] filterTargets(RxDevice c, DeviceTarget[] tgs, String from) {
		if (tgs == null || tgs.length == 0)
			return tgs;
		String rxID = c.getId();
		String type = c.getDevKtype();
		try {
			System.err.println("----before filter_Targets: rxID" + rxID + "(" + c.getIpStr() + " type," + type + ") length=" + tgs.length
					+ "    KE/KX Filter From = " + from);
		} catch (Exception e) {
		}
		if(from.startsWith("Event")) {		
		}

		Object obj = resolveFilterTarget(c);
		if (obj == null)
			return null;
		DeviceTarget[] xtgs = new DeviceTarget[tgs.length];

		int count = 0;
	
		for (DeviceTarget xtg : tgs) {
			if (isTargetAllowed(type, obj, xtg))
				xtgs[count++] = xtg;
		}
		DeviceTarget[] trgs = Arrays.copyOf(xtgs, count);
		try {
			System.err.println("----after filter_Targets: rxID=" + rxID + "(" + c.getIpStr() + ") length=" + trgs.length);
		} catch (Exception e) {
		}
		return trgs;
	}

	private boolean matchesMemberGroup(RxGroup g, DeviceTarget trg) {
		// check receiver and transmitter type.
		String[] xtgids = new String[4];
		xtgids[0] = trg.getVideoId();
		for (int i = 0; i < 3; i++)
			xtgids[i + 1] = trg.getVideoGroup(i);
		String[] rxids = g.getMemberIds();
		for (int i = 0; i < 4 && i < rxids.length; i++) {
			String rxid = rxids[i];
			String vidid = xtgids[i];
			if (rxid == null || vidid == null)
				continue;
			RxDevice rx = getReceiver(rxid);
			TransmitterDevice videoDev = getTransmitter(vidid);
			if (rx == null || videoDev == null)
				continue;
			if (!rx.getDevKtype().equalsIgnoreCase(videoDev.getDevKtype()))
				return false;
		}
		return true;
	}

	private boolean matchesVideoDevice(RxDevice rx, DeviceTarget trg) {
		TransmitterDevice videoDev = getTransmitter(trg.getVideoId());
		if (rx == null || videoDev == null)
			return true;
		if (!rx.getDevKtype().equalsIgnoreCase(videoDev.getDevKtype()))
			return false;
		return true;
	}

	private Object resolveFilterTarget(DeviceBase2 c) {
		RxDevice rx = null;
		if (c instanceof TransmitterDevice) {
			rx = ((TransmitterDevice) c).getBiTReceiver();
		} else
			rx = (RxDevice) c;
		if (rx == null)
			return null;
		String rxid = rx.getId();
		try {
			Device videowall = findVideoWall(rxid);
			if (videowall != null)
				return videowall;
		} catch (ServiceException e1) {
			e1.printStackTrace();
		}
		RxGroup group = null;
		try {
			group = findGroup(rxid, 1);
		} catch (ServiceException e1) {
			e1.printStackTrace();
		}
		if (group != null)
			return group;
		return rx;
	}

	private boolean isTargetAllowed(String type, Object obj, DeviceTarget trg) {
		if (!trg.isMultiViewTarget()) {
			if (trg.getDevKtype().equalsIgnoreCase(type))
				return true;
			return false;
		}

		if (obj instanceof RxDevice) {
			if (!matchesVideoDevice((RxDevice) obj, trg))
				return false;
			return true;
		}
		if (obj instanceof RxGroup) {
			if (!matchesMemberGroup((RxGroup) obj, trg))
				return false;
			return true;
		}
		return false;
	}
	
	public Connection2[] filterRxPullStreams(DeviceBase2 c, Connection2[] cs, String from) {
		if(cs==null||cs.length==0)
			return cs;		
		System.err.println("----before filter_RxPullStreamConnection:  length=" + cs.length);
		Object obj=resolveFilterTarget(c);
		if(obj==null)
			return null;
		int count=0;
		Connection2[] xtgs = new Connection2[cs.length];
		for(Connection2 x:cs) {
			DeviceTarget t=x.getTarget();
			if(x.getRxId().equals(c.getId())) continue;

			if(isTargetAllowed(c.getDevKtype(), obj, t))
				xtgs[count++]=x;
		}
		
		Connection2[] trgs = Arrays.copyOf(xtgs, count);
		try {
			 
			System.err.println("----after filter_RxPullStreamConnection:  length=" + trgs.length);
		} catch (Exception e) {
		}
		return trgs;
		
	}
	
	public RxDevice[] filterRxPushReceivers(RxDevice rx, RxDevice[] rs, String from) {
		if (rs == null || rs.length == 0)
			return rs;
		System.err.println("----before filter_RxPushReceiver:  length=" + rs.length);
		String targetId = rx.getConnecting().getTargetId();
		DeviceTarget target = null;
		try {
			target = (DeviceTarget) targets.getById(targetId);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		
		 
		int count = 0;
		RxDevice[] xtgs = new RxDevice[rs.length];
		Object obj;
		for (RxDevice x : rs) {
			if (x.getId().equals(rx.getId()))
				continue;
			obj = resolveFilterTarget(x);
			if (obj == null)
				continue;
			
			if(obj instanceof RxDevice) {
				RxDevice rr=(RxDevice)obj;
				if(rr.isMRReceiver()&&rr.getmrWorkingMode()==1)
					continue;
					
			}
			
			 
			if (isTargetAllowed(x.getDevKtype(), obj, target))
				xtgs[count++] = x;
			 
		}
		RxDevice[] trgs = Arrays.copyOf(xtgs, count);
		try {
			System.err.println("----after filter_RxPushReceiver:  length=" + trgs.length);
		} catch (Exception e) {
		}
		return trgs;
	}
	
	public ResultCode saveAlarmFile(DeviceBase2 tx, String fname, byte[] data) {
		try {
			if (alarmFileSaver.saveAlarmFile(tx, fname, data) == ResultCode.SUCCESS) {
				tx.setAlarmDataExist(1);
				tx.setAlarmFileName(fname);
				return ResultCode.SUCCESS;
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		return ResultCode.FAIL;
	}
	
	public Preview queryRecords(String txid, long ms, long me, String w) {
		
		String rxid = w;
		int rxIndex = 1;
		String[] ids = w.split(":");
		if (ids.length > 1) {
			rxid = ids[0];
			rxIndex = Integer.parseInt(ids[1]);
		}
		RxDevice rx = findReceiver(rxid);
		if (rx == null || !rx.isPowerOn())
			return null;

		return previewService.queryRecords(rx, ms, me, txid, rxIndex);
	}
	
	public void refreshDisplay(String devid) {
		try {
			Device tvwall = findVideoWall(devid);
			if (tvwall != null) {
				dispatchWallLayout(tvwall);
			} else {
				RxGroup g = findGroupByMember(devid);
				if (g != null)
					dispatchWallLayout(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void dispatchWallLayout(Object obj) {

		try {
			if (obj == null)
				return;
			String[] rxids = new String[0];
			int colmax = 0, rowmax = 0;
			if (obj instanceof Device) {
				Device tvwall = (Device) obj;
				colmax = tvwall.getTvwallParams().dimensionX;
				rowmax = tvwall.getTvwallParams().dimensionY;
				rxids = tvwall.getItems()[0].getRxids();
			} else if (obj instanceof RxGroup) {
				String[] memberIds = ((RxGroup) obj).getMemberIds();
				ArrayList<String> xids = new ArrayList<String>();
				for (int i = 0; i < memberIds.length; i++) {
					String rxid = memberIds[i];
					RxDevice rx = findReceiver(rxid);
					if (rx == null)
						continue;
					if (rx.isMRReceiver()) {
						int onlineMonitorNum = 2;
						onlineMonitorNum = rx.getmrTotalMonitorNum();
						System.err.println("MR onlineMonitorNum==" + onlineMonitorNum+"but use 2 for Now");
						xids.add(rxid + ":1");
						xids.add(rxid + ":2");
					} else if (rx.getDeviceModel().isDualMonitor()) {
						xids.add(rxid + ":1");
						xids.add(rxid + ":2");
					} else {
						xids.add(rxid);
					}
				}
				rxids = xids.toArray(new String[xids.size()]);
				colmax = rxids.length;
				rowmax = 1;

			} else
				return;
		
			// one bit per grid cell, 4 bytes per row
			byte[] grids = new byte[128];
			int count = 0;
			String rxid;
			int monitorIndex = -1;
			ArrayList<RxDevice> receivers = new ArrayList<RxDevice>();
			for (int i = 0; i < rowmax; i++)
			{
				for (int j = 0; j < colmax; j++)
				{
					if (count >= rxids.length) {
						rxid="";
					} else {
						rxid = rxids[count++];
					}

					if (rxid.length() > 0) {
						String[] ids = rxid.split(":");
						monitorIndex = -1;
						if (ids.length > 1) {
							rxid = ids[0];
							monitorIndex = Integer.parseInt(ids[1]);
						}

						RxDevice rx = findReceiver(rxid);
						if (rx == null || !rx.isPowerOn())
							continue;
						receivers.add(rx);

						int index = (i * 4 + (j / 8));
						int bit = (j % 8);
						bit = 7 - bit;
						byte ret = 0;

						if (rx.isMRReceiver()) {
							int monitorNum = 2;
							monitorNum = rx.getmrTotalMonitorNum();
							if (monitorNum == 0)
								continue;
							if (monitorNum >= 1) {
								if (monitorIndex == 1) {
									grids[index] |= (byte) (1 << bit);
								}
							}
							if (monitorNum >= 2) {
								if (monitorIndex == 2) {
									grids[index] |= (byte) (1 << bit);
								}
							}
							continue;
						}
						ret = rx.onPowerLost();
						if (monitorIndex != 2) {
							if ((ret & 0x8) == 0)
								grids[index] |= (byte) (1 << bit);
						} else if ((ret & 0x10) == 0)
							grids[index] |= (byte) (1 << bit);
					}
				}
			}

			byte[] xgrids = grids;
			for (RxDevice rx : receivers)
				ServerMain.getThreadPool().dispatch(new SendDataTask(this, rx, xgrids));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	public void handleSignalChange(DeviceBase2 d, byte state, byte signal) {
		try {
			if (state == 1) {
				if (signal == 2 || signal == 1)
					eventBus.alertDevice(336, d);
				else if (signal == 3)
					eventBus.alertDevice(337, d);
			}
		} catch (Exception e) {
			logger.warn(" Exception: "+e.getMessage());
		}
	}
}
