package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ServerMain;
import app.daemon.BackupSettings2;
import encoding.StringUtils2;
import app.net.Packet;
import app.net.PacketContext;
import redundancy.Group;
import redundancy.DeviceProfileColumns;
import redundancy.PeerRegistry;
import redundancy.RedundancyManager;
import redundancy.ServerGroup;
import redundancy.ServerSettings;

public class RedundancyDetectCommand extends HandshakeCommand {

	public static final int INCOMMAND_ID = 346;

	@Override
	protected int getCommandId() {
		return INCOMMAND_ID;
	}

	@Override
	public Packet createResponse(PacketContext context) {
		String ipAddr = context.getConnection().getRemoteAddr();
		ServerSettings settings = null;
		try {
			settings = (ServerSettings) this.getInParam();
		} catch (Exception e) {
			e.printStackTrace();
		}

		settings.validate();

		String ipList = settings.IPList;
		String[] addresses = ipList.split(";");
		if (addresses == null || addresses.length == 0
				|| (addresses.length == 1 && addresses[0].length() == 0))
			addresses = new String[] { ipAddr };

		String dbversion = settings.dbversion;
		if (!ServerMain.getVersion2().equalsIgnoreCase(dbversion)) {
			return null;
		}

		String devId = StringUtils2.normalizeId(settings.devId);
		ServerGroup grp = ServerMain.getServerGroup();
		RedundancyManager mgr = grp.getManagerById(devId);
		if (mgr == null) {
			mgr = grp.getManagerByHost(ipAddr);
			if (mgr == null) {
				if (addresses != null && addresses.length > 0) {
					for (String addr : addresses) {
						mgr = grp.getManagerByHost(addr);
						if (mgr != null)
							break;
					}
				}
			}
		}

		boolean isStandbyWorking = PeerRegistry.isStandbyWorking(devId);

		PeerRegistry peer = PeerRegistry.getOrCreateActive(ipAddr, settings);
		PeerRegistry backuppeer = PeerRegistry.getOrCreateStandby(devId,
				settings, ipAddr);

		if (mgr == null) {
			peer.setStateCode(-1);
			backuppeer.setStateCode(-1);
			return null;
		}

		int cmd = context.getRawPacket().getCmd();
		if (cmd == 348) {
			mgr.recordStart();
		}

		if (mgr.getDelay() != settings.derbyport
				|| mgr.getPort() != settings.secondaryPort) {
			System.out.println("CmdRedundancyDetect " + ipAddr + "; ver:"
					+ dbversion + " Derby port:" + settings.derbyport
					+ " TCP Port:" + settings.secondaryPort);
		}
		mgr.setDelay(settings.derbyport);
		mgr.setPort(settings.secondaryPort);
		if (mgr.getPeerServer() != null)
			mgr.getPeerServer().setAddress(ipAddr);

		// record the manager index in both peer entries
		peer.setStateCode(mgr.getIndex());
		backuppeer.setStateCode(mgr.getIndex());

		grp.updatePeerDevId(mgr.getIndex(), settings);

		Group theBackupServer = mgr.getPeerServer();
		if (theBackupServer != null) {
			if (!isStandbyWorking || !theBackupServer.isPowerOn()) {
				theBackupServer.setPowerOn(true);
				theBackupServer.activate();
			}
		}

		// in secondary mode, decide whether the detected peer's redundancy settings are applied
		boolean shouldBackup = false;
		if (grp.isSecondaryMode()) {
			if ((devId != null && devId.equals(grp.getRedundancySettings()
					.getPrimaryId()))
					|| ipAddr.equalsIgnoreCase(grp.getPrimaryHost())
					|| (settings.IPList != null && (";" + settings.IPList + ";")
							.indexOf(";" + grp.getPrimaryHost() + ";") > -1)) {

				grp.getLocalIpList();

				if (!settings.groupId.equalsIgnoreCase(grp
						.getRedundancySettings().getId())
						&& settings.serverMode == 1) {
					if (grp.isSelfInStates(settings))
						shouldBackup = true;
				} else if (settings.serverMode == 1
						&& grp.isSelfInStates(settings)
						&& ServerGroup.hasRedundancyChanged(grp
								.getRedundancySettings(), settings)) {
					BackupSettings2 backup = createSecondaryServer(grp, settings);
					ServerMain.dispatchTask(new RedundancyUpdateTask(this, backup));
				}

			}
		}

		if (DeviceProfileColumns.isRealActive(settings.realStatus)
				&& mgr.getLocalServer().isSlave() && grp.isGroupActive()) {
			mgr.sendEvent338(ipAddr);

			if (shouldBackup) {
				BackupSettings2 backup = createSecondaryServer(grp, settings);
				if (backup != null)
					ServerMain.getServerGroup().applyRedundancyMessage(ipAddr,
							backup);
			}

			return null;
		}

		if (shouldBackup) {
			BackupSettings2 backup = createSecondaryServer(grp, settings);
			if (backup != null)
				ServerMain.getServerGroup().applyRedundancyMessage(ipAddr, backup);
		}

		if (cmd != 348)
			mgr.sendEvent348(ipAddr);

		return null;
	}

}
