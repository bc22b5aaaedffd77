/*
 * Groups a device target with the transmitters that feed it, places the group in a parent/child
 * tree, and works out which receivers and clients reach the target, directly or through related
 * targets. It also builds a combined stream-mode mask. The update steps read other groups' fields,
 * so order matters: run countDirectReceivers on every group, then updateFamily,
 * updateSiblingReceivers and updateChildReceivers, then updateAllReceivers. getReceiversExcluding
 * and getModeMask depend on that last step. The constructor fixes the target's kind, and the kind
 * selects how receivers are pooled.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ConnectedSource;
import com.obterel.KX.manager.session.ConnectedSourcesByTX;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.StreamLaunch;
import client.ProxyReceiver;
import util.StringUtil;

import java.util.HashSet;

public class TargetGroup {
	private DeviceTarget target;
	private boolean bound;
	private boolean hasAssociatedTxs;
	private boolean multiView;
	private boolean samePc;

	private byte displayStatus = 0;
	private HashSet<TransmitterDevice> txs = new HashSet<TransmitterDevice>();
	private TargetGroup parent;
	private HashSet<TargetGroup> children = new HashSet<TargetGroup>();
	private HashSet<TargetGroup> siblings = new HashSet<TargetGroup>();
	private HashSet<TargetGroup> siblingsIncludingSelf = new HashSet<TargetGroup>();
	private HashSet<RxDevice> directReceivers = new HashSet<RxDevice>();
	private HashSet<RxDevice> childReceivers = new HashSet<RxDevice>();
	private HashSet<RxDevice> siblingReceivers = new HashSet<RxDevice>();
	private HashSet<RxDevice> allReceivers = new HashSet<RxDevice>();
	private int directClientCount = 0;
	private int childClientCount = 0;
	private int siblingClientCount = 0;
	private int totalClientCount = 0;
	private int modeMask;

	public boolean isSamePcGroup() {
		return samePc;
	}
	public boolean isAssociated() {
		return hasAssociatedTxs;
	}

	public DeviceTarget getTarget() {
		return target;
	}
	public DeviceTarget getBoundTarget() {
		if (bound) {
			return target;
		}
		return null;
	}
	public String[] getCombinedVideoGroupIds() {
		if (samePc) {
			return target.getVideoGroupCombinedIds();
		}
		return new String[] {};
	}
	public String[] getAssociatedTxIds() {
		if (hasAssociatedTxs) {
			return ((TxMappedDevice)target).getAssociatedTxIds();
		}
		return new String[] {};
	}

	public HashSet<RxDevice> getDirectReceivers() {
		return directReceivers;
	}

	public HashSet<RxDevice> getAllReceivers() {
		return allReceivers;
	}


	/**
	 * The kind is chosen in priority order: bound first, then multi-view (with same-PC checked
	 * only within multi-view), then TxMappedDevice as associated; a target may match none of
	 * these.
	 */
	public TargetGroup(DeviceTarget target) {
		this.target = target;

		if(this.target.isBound())
			bound = true;
		else if(this.target.isMultiViewTarget()) {
			multiView = true;

			if(this.target.getSamePCFlag())
				samePc = true;
		}
		else if (target instanceof TxMappedDevice) {
			hasAssociatedTxs = true;
		}

		DeviceManager devman = ServerMain.getDeviceManager();

		// A bound target contributes slot 0 only, even when that slot is null; other targets
		// contribute every non-null slot from 0 to 5.
		if(bound) {
			TransmitterDevice tx = this.target.getTX(0);
			this.txs.add(tx);
		}
		else {
			for(int i = 0; i < 6; ++i) {
				TransmitterDevice tx = this.target.getTX(i);
				if(tx != null)
					this.txs.add(tx);
			}
		}

		// Multi-view targets also pull in the transmitters named by their video group ids,
		// skipping empty or unknown ids.
		if(this.multiView) {
			String[] ids = target.getVideoGroupIds();
			for(int i = 0; i < ids.length; ++i) {
				String vgid = ids[i];
				if(!StringUtil.isEmpty(vgid)) {
					TransmitterDevice tx = devman.getTransmitter(vgid);
					if(tx != null)
						this.txs.add(tx);
				}
			}
		}
	}

	public TargetGroup getParent() {
		return this.parent;
	}

	public void setParent(TargetGroup parent) {
		this.parent = parent;

		this.parent.children.add(this);
	}

	public int getTotalClientCount() {
		return totalClientCount;
	}

	/**
	 * Siblings are the parent's other children plus the parent itself, and siblingsIncludingSelf
	 * holds all of the parent's children. A root has no siblings and lists its own children there
	 * instead.
	 */
	public void updateFamily() {
		siblings.clear();
		siblingsIncludingSelf.clear();
		if (parent != null) {
			for (TargetGroup grp : parent.children) {
				if (grp != this) siblings.add(grp);
				siblingsIncludingSelf.add(grp);
			}
			siblings.add(parent);
		} else {
			siblingsIncludingSelf.addAll(children);
		}
	}

	public HashSet<TargetGroup> getSiblings() {
		return siblings;
	}

	public HashSet<TargetGroup> getSiblingsIncludingSelf() {
		return siblingsIncludingSelf;
	}

	/**
	 * For each managed transmitter, adds the receivers from the session registry's connected
	 * sources and the client's combined receiver. It counts one client per transmitter that has a
	 * client connected, and returns the number of distinct receivers.
	 */
	public int countDirectReceivers() {
		ConnectionManager connectionManager = ServerMain.getSessionRegistry();

		directReceivers.clear();
		directClientCount = 0;
		for(TransmitterDevice tx : txs) {
			if(tx != null && tx.isManaged()) {
				ConnectedSourcesByTX tc = connectionManager.getTxConnection(tx.getId());
				if (tc != null) {
					for (ConnectedSource src : tc.getConnectedSources()) {
						if(src != null) {
							RxDevice rx = src.getRx();
							if(rx != null)
								directReceivers.add(rx);
						}
					}
				}
				if(tx.isClientConnected()) {
					RxDevice rx = tx.getClientCombinedReceiver();
					if(rx != null)
						directReceivers.add(rx);
					directClientCount++;
				}
			}
		}
		directReceivers.remove(null);
		return directReceivers.size();
	}

	public void updateSiblingReceivers() {
		siblingReceivers.clear();
		siblingClientCount = 0;

		// Reads each sibling's direct results, so those groups must have been counted first.
		for(TargetGroup grp : siblings) {
			siblingReceivers.addAll(grp.directReceivers);

			siblingClientCount += grp.directClientCount;
		}
		siblingReceivers.remove(null);
	}

	/**
	 * Filled only for same-PC groups, and then it includes the group's own direct receivers; the
	 * client count covers children only.
	 */
	public void updateChildReceivers() {
		childReceivers.clear();
		childClientCount = 0;

		if(samePc) {
			childReceivers.addAll(directReceivers);
			for(TargetGroup child : children) {
				childReceivers.addAll(child.directReceivers);

				childClientCount += child.directClientCount;

			}
		}
		childReceivers.remove(null);
	}

	/**
	 * Pools the direct receivers with one further set: a same-PC group adds its child pool, a
	 * group with a parent adds the parent's child pool, and an unparented associated group adds
	 * its siblings' receivers.
	 */
	public void updateAllReceivers() {
		allReceivers.clear();

		allReceivers.addAll(directReceivers);
		totalClientCount = directClientCount;

		if(samePc) {
			allReceivers.addAll(childReceivers);
			totalClientCount += childClientCount;
		}
		else if(parent != null) {
			allReceivers.addAll(parent.childReceivers);
			totalClientCount += parent.childClientCount;

		}
		else if(isAssociated()) {
			allReceivers.addAll(siblingReceivers);
			totalClientCount += siblingClientCount;
		}
		allReceivers.remove(null);

		StreamStatusMask mask = new StreamStatusMask();

		for(RxDevice rx : allReceivers) {
			if(rx != null) {
				if(rx instanceof ProxyReceiver) {
					ProxyReceiver prx = (ProxyReceiver)rx;

					mask.merge(prx.getStreamAccess());
				}
				else {
					StreamLaunch launch = rx.getConnecting();
					if(launch != null)
						mask.merge(StreamStatusMask.fromBytes(launch.getModeArray()));
				}
			}
		}

		// After normalizing, any value other than 65536 is checked against the transmitter in the
		// target's slot 0. A missing target or transmitter, or a bound target whose transmitter is
		// off, forces 65536; otherwise bit 0x100 is cleared, so 0x103 becomes 0x003.
		modeMask = StreamStatusMask.normalizeStatus(mask.combined());

		if (modeMask != 65536) {
			if (target == null || target.getTX(0) == null) {
				if (target != null) {
					System.err.println("ConnectEnding @ updateSamePcGroupConnections: target(" + target.getId() + ":" + target.getName() + " ");
				}
				modeMask = 65536;
			} else if (bound && !target.getTX(0).isPowerOn()) {
				modeMask = 65536;
			} else {
				modeMask &= ~0x100;
			}
		}
	}

	public int getModeMask() {
		return modeMask;
	}

	public byte getDisplayStatus() {
		return displayStatus;
	}

	/**
	 * Starts from the target's own status and, for same-PC groups, folds in each child target's
	 * status.
	 */
	private void updateDisplayStatus() {
		ConnStatus ct = new ConnStatus(target.getConnStatus());

		if (samePc) {
			for(TargetGroup child : children) {
				ct.combineChildConnStatus(child.getTarget().getConnStatus());
			}
		}
		displayStatus = ct.getDisplayStatus();
	}
	/**
	 * Only same-PC groups refresh displayStatus and can report a change; other groups always
	 * return false.
	 */
	public boolean isStatusChanged(byte savedStatus) {
		if (samePc) {
			updateDisplayStatus();
			if (displayStatus != savedStatus) return true;
		}
		return false;
	}

	/**
	 * Merges stream modes the same way as updateAllReceivers, over the current allReceivers, but
	 * skips receivers whose id is listed; a null list skips none.
	 */
	public StreamStatusMask getReceiversExcluding(String[] excludedRxIds) {
		StreamStatusMask mask = new StreamStatusMask();

		for(RxDevice rx : allReceivers) {
			if(rx != null) {
				String id = rx.getId();
				boolean skip = false;
				if(excludedRxIds != null) {
					for(String s : excludedRxIds) {
						if(id.equals(s)) {
							skip = true;
							break;
						}
					}
				}
				if(skip)
					continue;

				if(rx instanceof ProxyReceiver) {
					ProxyReceiver prx = (ProxyReceiver)rx;

					mask.merge(prx.getStreamAccess());
				}
				else {
					StreamLaunch launch = rx.getConnecting();
					if(launch != null) {
						mask.merge(StreamStatusMask.fromBytes(launch.getModeArray()));
					}
				}
			}
		}

		return mask;
	}


	public String toDebugString() {
		String s = String.format("Target=[%s]", target.getId());

		s += " |self to:";
		for(RxDevice rx : directReceivers) {
			if(rx != null)
				s += String.format("[%s],", rx.getId());
		}
		if(directClientCount > 0)
			s += String.format(" (Cli#=%d),", directClientCount);

		s += " |child to:";
		for(RxDevice rx : childReceivers) {
			if(rx != null)
				s += String.format("[%s],", rx.getId());
		}
		if(childClientCount > 0)
			s += String.format("[Cli#=%d],", childClientCount);

		s += " |sibling to:";
		for(RxDevice rx : siblingReceivers) {
			if(rx != null)
				s += String.format("[%s],", rx.getId());
		}
		if(siblingClientCount > 0)
			s += String.format("[Cli#=%d],", siblingClientCount);

		return s + "|\n";
	}
}
