/*
 * Wraps one receiver, receiver group or video wall as a node in a parent/child tree and gathers
 * the targets its receivers are connecting to. updateTargets walks the node's receivers, looks up
 * the target of each connecting launch, and merges each launch's stream modes into one combined
 * mode. Parents are linked with setParent and siblings are then collected with updateSiblings, so
 * parent links must be set on every node first.
 */
package com.obterel.KX.manager.devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.StreamLaunch;
import util.StringUtil;

public class ReceiverGroup {
	private RxDevice receiver = null;
	private RxGroup group = null;
	private Device videoWall = null;
	private ReceiverGroup parent;
	private HashSet<ReceiverGroup> children = new HashSet<ReceiverGroup>();
	private HashSet<ReceiverGroup> siblingGroups = new HashSet<ReceiverGroup>();
	private HashSet<RxDevice> siblingReceivers = new HashSet<RxDevice>();
	private HashSet<DeviceTarget> targets = new HashSet<DeviceTarget>();

	private int mode;
	private StreamStatusMask modes = new StreamStatusMask();


	/**
	 * The first matching type wins; any other object leaves all three members null, and such a
	 * node collects no targets.
	 */
	public ReceiverGroup(Object node) {

		if(node instanceof RxDevice)
			this.receiver = (RxDevice)node;
		else if(node instanceof RxGroup)
			this.group = (RxGroup)node;
		else if(node instanceof Device)
			videoWall = (Device)node;
	}

	public Object getMember() {
		return (receiver != null ? receiver : (group != null ? group : videoWall));
	}

	public RxDevice getReceiver() {
		return this.receiver;
	}

	/**
	 * Clears and rebuilds targets and modes on each call, so the result reflects only the launches
	 * present now; duplicate targets collapse into one entry in the set. Sets mode from the merged
	 * mask and returns the number of distinct targets.
	 */
	public int updateTargets() {
		targets.clear();
		modes.clear();

		DeviceManager devman = ServerMain.getDeviceManager();

		if(receiver != null) {
			RxDevice rx = this.receiver;

			if(rx != null) {
				StreamLaunch launch = rx.getConnecting();

				if(launch != null) {
					DeviceTarget target = devman.getTargetRaw(launch.getTargetId());
					if(target != null)
						targets.add(target);

					modes.merge(StreamStatusMask.fromBytes(launch.getModeArray()));

				}
			}
		}
		else if(group != null) {
			String[] ids = group.getMemberIds();
			for(int i = 0; i < ids.length; ++i) {
				String id = ids[i];

				if(StringUtil.isEmpty(id))
					continue;

				RxDevice rx = devman.findReceiver(id);

				if(rx != null) {
					StreamLaunch launch = rx.getConnecting();

					if(launch != null) {
						DeviceTarget target = devman.getTargetRaw(launch.getTargetId());
						if(target != null)
							targets.add(target);

						this.modes.merge(StreamStatusMask.fromBytes(launch.getModeArray()));

					}
				}
			}
		}
		else if(videoWall != null) {
			// Ids are gathered from every preset item of the wall, and empty ones are skipped
			// here.
			for(String id : getVideoWallRxIds()) {
				if(StringUtil.isEmpty(id))
					continue;

				RxDevice rx = devman.findReceiver(id);

				if(rx != null) {
					StreamLaunch launch = rx.getConnecting();

					if(launch != null) {
						DeviceTarget target = devman.getTargetRaw(launch.getTargetId());
						if(target != null)
							targets.add(target);

						modes.merge(StreamStatusMask.fromBytes(launch.getModeArray()));

					}
				}
			}
		}

		mode = modes.combined();
		return targets.size();
	}

	/**
	 * Returns the live set, which the next updateTargets clears.
	 */
	public HashSet<DeviceTarget> getTargets() {
		return targets;
	}

	private ArrayList<String> getMemberIdList() {
		ArrayList<String> ret = new ArrayList<String>();
		if(group != null) {
			String[] members = group.getMemberIds();
			for(int i = 0; i < members.length; ++i) {
				String id = members[i];

				if(!StringUtil.isEmpty(id))
					ret.add(id);
			}
		}

		return ret;
	}

	private ArrayList<String> getVideoWallRxIds() {
		ArrayList<String> ret = new ArrayList<String>();
		// Items are read only when the device reports itself as a video wall; otherwise the list
		// is empty.
		if(videoWall != null && videoWall.isVideoWall()) {
			PresetItem[] items = videoWall.getItems();
			for(int i = 0; i < items.length; ++i) {
				PresetItem item = items[i];
				Collections.addAll(ret, item.getRxids());
			}
		}
		return ret;
	}

	/**
	 * A single-receiver node yields an empty list.
	 */
	public ArrayList<String> getMemberOrRxIds() {
		ArrayList<String> ret = new ArrayList<String>();
		if(group != null) {
			ret = getMemberIdList();
		}
		else if(videoWall != null) {
			ret = getVideoWallRxIds();
		}
		return ret;
	}

	/**
	 * parent must be non-null; this call also adds the node to the parent's children.
	 */
	public void setParent(ReceiverGroup parent) {
		this.parent = parent;
		this.parent.children.add(this);
	}


	/**
	 * Adds to the sibling sets without clearing them, so repeated calls only accumulate. A sibling
	 * that wraps a group or a wall adds a null receiver entry.
	 */
	public void updateSiblings() {
		if(parent != null) {
			for(ReceiverGroup child : parent.children) {
				if(child != this) {
					siblingGroups.add(child);
					siblingReceivers.add(child.receiver);
				}
			}
		}
	}

	public HashSet<RxDevice> getSiblingReceivers() {
		return this.siblingReceivers;
	}

	public HashSet<ReceiverGroup> getSiblingGroups() {
		return this.siblingGroups;
	}

	public int getMode() {
		return this.mode;
	}

	/**
	 * Only a powered-on single receiver produces text; every other node yields an empty string.
	 */
	public String toDebugString() {
		if(receiver != null && receiver.isPowerOn()) {
			String s = String.format("Receiver=[%s]", receiver.getId());
			s += " |sibling with:";
			for(RxDevice rx : siblingReceivers)
				if(rx != null)
					s += String.format("[%s],", rx.getId());
			s += " |target to:";

			for(DeviceTarget rx : targets)
				s += String.format("[%s],", rx.getId());

			return s + "|\n";
		}
		else
			return "";
	}
}
