/*
 * Keeps one shared registry of connection relations between receivers and targets, and derives
 * from it a bitmask saying what a receiver may do with a target. Receiver-side "begin" relations
 * (ReceiverGroup) and target-side "end" relations (TargetGroup) are added first, then linked into
 * parent and sibling families by setupRelations, startBeginRelations and finalizeRelations.
 * calcBeginEndRelations and getAccessState then count who is connected to a target and its group,
 * and both pass those counts to computeAccessState. Iteration locks the synchronized wrapper
 * views, and add and clear write through those same views.
 */
package com.obterel.KX.manager.devices;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ConnectRelationManager {

	private static final Logger log = Log.getLogger(ConnectRelationManager.class);
	
	/**
	 * When greater than zero, calcBeginEndRelations and dumpConnectRelations build and log their
	 * debug text; at zero they skip that work entirely.
	 */
	static public int debugEnabled = 0;
	
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares the same
	 * relation sets.
	 */
	private static ConnectRelationManager instance = new ConnectRelationManager();
	
	static public ConnectRelationManager getInstance() {
		return instance;
	}
	
	
	private HashSet<TargetGroup> endRelations = new HashSet<TargetGroup>();
	/**
	 * A synchronized view over endRelations: both refer to the same elements, and loops lock this
	 * view so that no other locked caller changes the set mid-iteration.
	 */
	private Set<TargetGroup>  syncEndRelations = Collections.synchronizedSet(endRelations); 
	
	
	private HashSet<ReceiverGroup> beginRelations = new HashSet<ReceiverGroup>();
	private Set<ReceiverGroup> syncBeginRelations = Collections.synchronizedSet(beginRelations); 
	
	
	/**
	 * Matches by reference (==) on the receiver object, so an equal but distinct RxDevice is not
	 * found; returns null when nothing matches.
	 */
	public ReceiverGroup findBeginRelation(RxDevice rx) {
		synchronized(syncBeginRelations) {
			Iterator<ReceiverGroup> iter = syncBeginRelations.iterator();
			while(iter.hasNext()) {
				ReceiverGroup r = iter.next();
				if (r.getReceiver() == rx) {
					return r;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Matches by reference on getTarget(), unlike findEndRelationById, which compares the id of
	 * getBoundTarget().
	 */
	public TargetGroup findEndRelation(DeviceTarget target) {
		synchronized(syncEndRelations) {
			Iterator<TargetGroup> iter = syncEndRelations.iterator();
			while(iter.hasNext()) {
				TargetGroup r = iter.next();
				if (target == r.getTarget()) {
					return r;
				}
			}
		}
		return null;
	}
	
	
	
	/**
	 * Linear scan under the set's lock; groups whose bound target is null are skipped, so a null
	 * bound target never matches.
	 */
	private TargetGroup findEndRelationById(String targetId) {
		synchronized(syncEndRelations) {
			Iterator<TargetGroup> iter = syncEndRelations.iterator();
			while(iter.hasNext()) {
				TargetGroup r = iter.next();
				DeviceTarget t = r.getBoundTarget();
				if (t != null && t.getId().equals(targetId)) {
					return r;
				}
			}
		}
		return null;
	}
	
	
	
	/**
	 * Relations built from a PC group or chain may have no receiver; they are skipped, so only
	 * receiver-backed relations are found by id.
	 */
	private ReceiverGroup findBeginRelationById(String rxId) {
		synchronized(syncBeginRelations) {
			Iterator<ReceiverGroup> iter = syncBeginRelations.iterator();
			while(iter.hasNext()) {
				ReceiverGroup relation = iter.next();
				RxDevice rx = relation.getReceiver();
				if (rx != null && rx.getId().equals(rxId)) {
					return relation;
				}
			}
		}
		return null;
	}
	
	
	
	public void clear() {
		syncEndRelations.clear();
		syncBeginRelations.clear();
	}
	
	
	public void addEndRelation(DeviceTarget target) {
		TargetGroup relation = new TargetGroup(target);
		syncEndRelations.add(relation);
	}
	
	
	
	/**
	 * Only groups in the same PC group act as parents: every non-empty combined video group id
	 * that names a known end relation gets srcRelation set as its parent, and unknown ids are
	 * ignored.
	 */
	private void linkSourceRelation(TargetGroup srcRelation) {
		
		if (srcRelation.isSamePcGroup()) {
			String[] ids = srcRelation.getCombinedVideoGroupIds();
			for(int i=0; i<ids.length; i++) {
				String srcId = ids[i];
				if (!util.StringUtil.isEmpty(srcId)) {
					TargetGroup parent = findEndRelationById(srcId);
					if (parent != null) {
						parent.setParent(srcRelation);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Merges the sibling set of each associated group into this group's own sibling set, so the
	 * associated groups' siblings are counted as siblings here too.
	 */
	private void linkDestRelation(TargetGroup destRelation) {
		
		if (destRelation.isAssociated()) {
			String[] ids = destRelation.getAssociatedTxIds();
			for(int i=0; i<ids.length; i++) {
				String destId = ids[i];
				if (!util.StringUtil.isEmpty(destId)) {
					TargetGroup dest = findEndRelationById(destId);
					if (dest != null) {
						destRelation.getSiblings().addAll(dest.getSiblings());
					}
				}
			}
		}
	}
	
	
	
	/**
	 * The three passes must stay in this order: parents are linked before families are updated,
	 * and associated sibling sets are copied only after every group's siblings are updated, so the
	 * copies include those updates.
	 */
	public void setupRelations() {
		
		synchronized(syncEndRelations) {
			// link to source relation first
			for(TargetGroup r : syncEndRelations) {
				linkSourceRelation(r);
			}
			
			// update all siblings then
			for(TargetGroup r : syncEndRelations) {
				r.updateFamily();
			}
			
			// link to associated relation then
			for(TargetGroup r : syncEndRelations) {
				linkDestRelation(r);
			}
		}
	}
	
	
	/**
	 * Each pass finishes for every group before the next starts, so a later step working on one
	 * group sees the earlier step already done for all groups.
	 */
	public void finalizeRelations() {
		
		synchronized(syncEndRelations) {
			for(TargetGroup r : syncEndRelations) {
				r.countDirectReceivers();
			}
			for(TargetGroup r : syncEndRelations) {
				r.updateChildReceivers();
			}
			for(TargetGroup r : syncEndRelations) {
				r.updateSiblingReceivers();
			}
			for(TargetGroup r : syncEndRelations) {
				r.updateAllReceivers();
			}
		}
	}
	
	
	
	public void addBeginRelation(RxDevice rx) {
		ReceiverGroup r = new ReceiverGroup(rx);
		insertBeginRelation(r);
	}
	
	
	public void addBeginRelationFromPc(RxGroup rxGroup) {
		ReceiverGroup r = new ReceiverGroup(rxGroup);
		insertBeginRelation(r);
	}
	
	
	public void addBeginRelationFromChain(Device parent) {
		ReceiverGroup r = new ReceiverGroup(parent);
		insertBeginRelation(r);
	}
	
	
	/**
	 * A relation with a receiver is a leaf and stops here. A group relation becomes the parent of
	 * each existing begin relation whose receiver id is in its member list. Members must therefore
	 * be inserted before their group, or the lookup misses them and no link is made.
	 */
	private void insertBeginRelation(ReceiverGroup relation) {
		syncBeginRelations.add(relation);
		
		if (relation.getReceiver() != null) {
			return;
		}
		
		String[] ids = relation.getMemberOrRxIds().toArray(new String[0]);
		for(int i=0; i<ids.length; i++) {
			String id = ids[i];
			if (!util.StringUtil.isEmpty(id)) {
				ReceiverGroup parent = findBeginRelationById(id);
				if (parent != null) {
					parent.setParent(relation);
				}
			}
		}
	}
	
	
	public void startBeginRelations() {
		synchronized(syncBeginRelations) {
			for(ReceiverGroup r : syncBeginRelations) {
				r.updateSiblings();
			}
		}
	}
	
	
	public void resetBeginRelations() {
		synchronized(syncBeginRelations) {
			for(ReceiverGroup r : syncBeginRelations) {
				r.updateTargets();
			}
		}
	}
	
	
	
	// called by getAccessState() and calcBeginEndRelations()
	//
	private int computeAccessState(int typeN,
								   boolean isSrcSamePcGroup,
								   boolean hasPeripheral,
								   int totalSrcDirectConnectDest,
								   int totalSrcOtherConnectDest,
								   int totalSrcOtherConnectDestTgroup,
								   int totalSrcSiblingDirectConnectDest,
								   int totalSrcSiblingDirectConnectDestSibling,
								   boolean isClientExists,
								   boolean isSrcSiblingConnectDest,
								   boolean isSrcSiblingConnectDestTgroup,
								   boolean isSrcOtherConnectDestTgroup,
								   boolean isSrcConnectingDestTgroup,
								   boolean isSrcConnectingDest
								   ) {
		
		// Bit flags OR-ed into the returned state; getAccessState and calcBeginEndRelations share
		// this layout.
		final int FLAG_IS_SENDER		 = 0x01;
		final int FLAG_ENABLE_DIRECT_FX  = 0x02;
		final int FLAG_ENABLE_VIDEO_PIP  = 0x04;
		final int FLAG_ENABLE_VIDEO_FX	 = 0x08;
		final int FLAG_SHOW_REMOTE_PEER_CLIENTS = 0x10;
		
		int accessState = 0;
		
		// Set from the direct-connection count alone, whatever typeN is; every later branch only
		// adds bits.
		if (totalSrcDirectConnectDest > 0) {
			accessState |= FLAG_IS_SENDER;
		}
		

		// The branch order decides overlapping values: 0 and 1 are exact, then 6 is tested before
		// 2 and 4. For example, 6 takes the (typeN & 6) branch, 10 has bit 2 set and takes the
		// (typeN & 2) branch, and 8 matches only when no lower bit is set. A value with none of
		// these bits, such as 16, gets only FLAG_IS_SENDER.
		if (typeN == 0) {
			
			accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
			
			
		} else if (typeN == 1) {
			
			accessState |= FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
			
			// In a same PC group, the full flag set is added only when no other receiver holds the
			// target or its group and isClientExists is true.
			if (isSrcSamePcGroup) {
				
				if (totalSrcOtherConnectDest == 0 && totalSrcOtherConnectDestTgroup == 0 && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}
				
			} else {
				
				if (!isSrcSiblingConnectDest && !isSrcSiblingConnectDestTgroup && !isSrcOtherConnectDestTgroup && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}
			}

			
		} else if ((typeN & 6) == 6) {
			
			// Example: typeN=6, no peripheral, not a same PC group, no sibling or other
			// connections and isClientExists true gives 0x02 first, then the upgrade to 0x1E.
			if (hasPeripheral) {
				accessState |= FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;	
			} else {
				accessState |= FLAG_ENABLE_DIRECT_FX;				
			}
			
			if (isSrcSamePcGroup) {
				
				if (totalSrcOtherConnectDest == 0 && totalSrcOtherConnectDestTgroup == 0 && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}					
			
			} else {
				
				if (!isSrcSiblingConnectDest && !isSrcSiblingConnectDestTgroup && !isSrcOtherConnectDestTgroup && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}
			}

			
		} else if ((typeN & 2) == 2) {
			
			if (hasPeripheral) {
				accessState |= FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;	
			} else {
				accessState |= FLAG_ENABLE_DIRECT_FX | FLAG_ENABLE_VIDEO_PIP;				
			}
			
			if (isSrcSamePcGroup) {
				
				if (totalSrcOtherConnectDest == 0 && totalSrcOtherConnectDestTgroup == 0 && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}
			} else {
				
				if (!isSrcSiblingConnectDest && !isSrcSiblingConnectDestTgroup && !isSrcOtherConnectDestTgroup && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}
			}

			
		} else if ((typeN & 4) == 4) {
			
			accessState |= FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
			
			if (isSrcSamePcGroup) {
				
				if (totalSrcOtherConnectDest == 0 && totalSrcOtherConnectDestTgroup == 0 && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}
			} else {
				
				if (!isSrcSiblingConnectDest && !isSrcSiblingConnectDestTgroup && !isSrcOtherConnectDestTgroup && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}
			}

			
		} else if (typeN == 8) {
		
			if (isSrcSamePcGroup) {
				
				if (totalSrcOtherConnectDest == 0 && totalSrcOtherConnectDestTgroup == 0 && isClientExists) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				}
				
			} else if (totalSrcSiblingDirectConnectDest <= 0 && totalSrcSiblingDirectConnectDestSibling <= 0) {
				
				if (isSrcSiblingConnectDestTgroup || isSrcSiblingConnectDest) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS;
				} else if (isSrcConnectingDestTgroup || isSrcConnectingDest) {
					accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
				} else {
					if (!isSrcSiblingConnectDestTgroup && !isSrcOtherConnectDestTgroup && isClientExists) {
						accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS | FLAG_ENABLE_VIDEO_PIP | FLAG_ENABLE_VIDEO_FX | FLAG_ENABLE_DIRECT_FX;
					}
				}
				
			} else {
				// Any sibling direct connection limits the state to FLAG_SHOW_REMOTE_PEER_CLIENTS.
				accessState |= FLAG_SHOW_REMOTE_PEER_CLIENTS;
			}
			
		}
		
		return accessState; 
	}	// end of computeAccessState ----------------------------
	
	
	
	/**
	 * Computes a state without any receiver context: most inputs are fixed, and only the mode mask
	 * and the peripheral flag come from the target group. It returns 0 when no end relation is
	 * bound to targetId.
	 */
	public int getAccessState(String targetId) {
		
		int typeN = 0;
		boolean isSrcSamePcGroup = false;		// always false
		boolean hasPeripheral = false;
		int totalSrcOtherConnectDest = 0;		// always 0
		int totalSrcSiblingDirectConnectDest = 0;		// always 0
		boolean isClientExists = true;			// always true
		boolean isSrcSiblingConnectDest = false;	// always false
		boolean isSrcOtherConnectDestTgroup = false;
		boolean isSrcConnectingDestTgroup = false;		// always false
		boolean isSrcSiblingConnectDestTgroup = false;  // always false
		boolean isSrcConnectingDest = false;		// always false
		int totalSrcDirectConnectDest = 0;		// always 0
		int totalSrcOtherConnectDestTgroup = 0;		// always 0
		int accessState = 0;
		
		// find the target group
		TargetGroup tgroup = findEndRelationById(targetId);
		if (tgroup != null) {
			
			typeN = tgroup.getModeMask();
			// A non-zero mask marks the group as held by others, which blocks the full-flag
			// upgrade in the non-same-PC branches. For example, mask 2 without a peripheral gives
			// 0x02|0x04 = 0x06.
			if (typeN == 0) {
				isSrcOtherConnectDestTgroup = false;
				hasPeripheral = false;
			} else {
				isSrcOtherConnectDestTgroup = true;
				hasPeripheral = tgroup.getTarget().getConnStatus().isPeripheral();
			}
			
			accessState = computeAccessState(typeN, 
											 isSrcSamePcGroup,
											 hasPeripheral, 
											 totalSrcDirectConnectDest,
											 totalSrcOtherConnectDest,
											 totalSrcOtherConnectDestTgroup,
											 totalSrcSiblingDirectConnectDest,
											 0,	// totalSrcSiblingDirectConnectDestSibling
											 isClientExists,
											 isSrcSiblingConnectDest,
											 isSrcSiblingConnectDestTgroup,
											 isSrcOtherConnectDestTgroup,
											 isSrcConnectingDestTgroup,
											 isSrcConnectingDest
												   );	
		}
		return accessState;										
	}
	
	

	/**
	 * Returns 0 unless both relations exist. Otherwise the high bits hold the target group's
	 * combined display status shifted left by 16, and the low bits hold the access flags masked by
	 * the target's active permissions. Calling it also appends a target description to rx for
	 * every direct receiver of the target.
	 */
	public int calcBeginEndRelations(RxDevice rx, 
									  DeviceTarget target,
									  int permission) {

		int typeN = 0;
		int typeNStatusExt = 0;
		int totalSrcDirectConnectDest = 0;
		int totalSrcSiblingDirectConnectDest = 0;
		int totalSrcIndirectConnectDest = 0;
		int totalSrcSiblingIndirectConnectDest = 0;
		int totalSrcDirectConnectDestSibling = 0;
		int totalSrcIndirectConnectDestSibling = 0;
		int totalSrcSiblingDirectConnectDestSibling = 0;
		int totalSrcSiblingIndirectConnectDestSibling = 0;
		
		ReceiverGroup beginRelation = findBeginRelation(rx);
		TargetGroup endRelation = findEndRelation(target);
		
		if (beginRelation == null || endRelation == null) {
			return 0;
		}
		
		// Works on clones, so the removals and loops below never change the sets the relations
		// keep.
		HashSet<ReceiverGroup> siblingGroupsClone = (HashSet<ReceiverGroup>)beginRelation.getSiblingGroups().clone();
		HashSet<TargetGroup>   siblingTargetsClone = (HashSet<TargetGroup>)endRelation.getSiblings().clone();
		HashSet<TargetGroup>   siblingTargetsIncludingSelfClone = (HashSet<TargetGroup>)endRelation.getSiblingsIncludingSelf().clone();
		
		RxDevice rxX = beginRelation.getReceiver();
		DeviceTarget targetX = endRelation.getTarget();
		
		

		HashSet<RxDevice> receivers1 = endRelation.getDirectReceivers();
		// A connection counts as direct when the begin relation lists the target; it counts as
		// indirect only when it is not direct and the receiver is among the target's direct
		// receivers.
		if (beginRelation.getTargets().contains(targetX)) {
			totalSrcDirectConnectDest++;
		} else if (receivers1.contains(rxX)) {
			totalSrcIndirectConnectDest++;
		}
		
		// Counts, for each sibling receiver group, whether it connects to this target directly or
		// indirectly.
		Iterator<ReceiverGroup> iterX = siblingGroupsClone.iterator();
		while(iterX.hasNext()) {
			ReceiverGroup relation = iterX.next();
			if (relation.getTargets().contains(targetX)) {
				totalSrcSiblingDirectConnectDest++;
			} else if (receivers1.contains(relation.getReceiver())) {
				totalSrcSiblingIndirectConnectDest++;
			}
		}
		
		
		Iterator<RxDevice> iterY1 = receivers1.iterator();
		while(iterY1.hasNext()) {
			RxDevice rx1 = iterY1.next();
			rx.appendTargetDescription(target, permission, rx1);
		}

		
		RxDevice rxSelf = beginRelation.getReceiver();
		// The same direct and indirect test, applied to this receiver against each sibling target.
		Iterator<TargetGroup> iterY = siblingTargetsClone.iterator();
		while(iterY.hasNext()) {
			TargetGroup targetGroup = iterY.next();
			if (beginRelation.getTargets().contains(targetGroup.getTarget())) {
				totalSrcDirectConnectDestSibling++;
			} else if (targetGroup.getDirectReceivers().contains(rxSelf)) {
				totalSrcIndirectConnectDestSibling++;
			}
		}
		
		
		// Every sibling receiver paired with every sibling target; the direct count feeds the
		// typeN 8 branch of computeAccessState.
		iterX = siblingGroupsClone.iterator();
		while(iterX.hasNext()) {
			ReceiverGroup relation = iterX.next();
			RxDevice siblingRx = relation.getReceiver();
			Iterator<TargetGroup> iterZ = siblingTargetsClone.iterator();
			while(iterZ.hasNext()) {
				TargetGroup targetGroup = iterZ.next();
				if (relation.getTargets().contains(targetGroup.getTarget())) {
					totalSrcSiblingDirectConnectDestSibling++;
				} else if (targetGroup.getDirectReceivers().contains(siblingRx)) {
					totalSrcSiblingIndirectConnectDestSibling++;
				}
			}
		}

		
		boolean isSrcConnectingDest = false;
		boolean isSrcSiblingConnectDest = false;
		boolean isSrcConnectingDestTgroup = false;
		boolean isSrcSiblingConnectDestTgroup = false;
		boolean isSrcOtherConnectDestTgroup = false;
		int totalSrcOtherConnectDest = 0;
		int totalClientConnectDestTgroup = 0;
		boolean isClientExists = false;
		int accessState = 0;
		boolean isSrcSamePcGroup = false;
		boolean hasPeripheral = false;
		
		byte connStatus = 0;

		
		HashSet<RxDevice> allDirectReceivers = (HashSet<RxDevice>)endRelation.getDirectReceivers().clone();
		HashSet<RxDevice> allAllReceivers = (HashSet<RxDevice>)endRelation.getAllReceivers().clone();
		RxDevice selfRx = beginRelation.getReceiver();
		HashSet<RxDevice> siblings = beginRelation.getSiblingReceivers();
		// remove and removeAll return whether anything was removed, which gives the "self
		// connected" and "sibling connected" flags. The receivers left afterwards are the other
		// connections.
		isSrcConnectingDest = allDirectReceivers.remove(selfRx);
		isSrcSiblingConnectDest = allDirectReceivers.removeAll(siblings);
		totalSrcOtherConnectDest = allDirectReceivers.size();		// this is other connections to this target, not including self or siblings
		// The same split, over all receivers of the target group rather than only its direct ones.
		isSrcConnectingDestTgroup = allAllReceivers.remove(selfRx);
		isSrcSiblingConnectDestTgroup = allAllReceivers.removeAll(siblings);
		int totalSrcOtherConnectDestTgroup = allAllReceivers.size();
		isSrcOtherConnectDestTgroup = totalSrcOtherConnectDestTgroup > 0;
		
		totalClientConnectDestTgroup = endRelation.getTotalClientCount();
		// True exactly when the group's client count is zero.
		isClientExists = (totalClientConnectDestTgroup == 0);
		
		typeN = endRelation.getModeMask();
		isSrcSamePcGroup = endRelation.isSamePcGroup();
		

		// Starts from a copy of the target's own status, so combining the siblings' statuses does
		// not change the target's ConnStatus.
		ConnStatus myConnStatus = new ConnStatus(target.getConnStatus());
		Iterator<TargetGroup> iter = siblingTargetsIncludingSelfClone.iterator();
		while(iter.hasNext()) {
			TargetGroup sibling = iter.next();
			ConnStatus siblingConnStatus = sibling.getTarget().getConnStatus();
			myConnStatus.combineChildConnStatus(siblingConnStatus);
		}
		
		connStatus = myConnStatus.getDisplayStatus();
		hasPeripheral = myConnStatus.isPeripheral();
		
		accessState = computeAccessState(typeN, 
										 isSrcSamePcGroup,
										 hasPeripheral,
										 totalSrcDirectConnectDest,
										 totalSrcOtherConnectDest,
										 totalSrcOtherConnectDestTgroup,
										 totalSrcSiblingDirectConnectDest,
										 totalSrcSiblingDirectConnectDestSibling,
										 isClientExists,
										 isSrcSiblingConnectDest,
										 isSrcSiblingConnectDestTgroup,
										 isSrcOtherConnectDestTgroup,
										 isSrcConnectingDestTgroup,
										 isSrcConnectingDest
										 );
		
		
		// Keeps bit 0 and shifts the active permissions up one bit to line them up with the
		// remaining flags. For example, activePerm 0x3 gives 0x7, so an accessState of 0x1F
		// becomes 0x07.
		int ret = target.getActivePerm() << 1 | 1;
		typeNStatusExt = accessState & ret;
			
		// Several indirect counts computed above are used only in this log message.
		if (debugEnabled > 0) {
			String msg = "";
			String s = "";
			s = String.format("accessState=%x, isPeripheral=%b, totalSrcDirectConnectDest=%d, totalSrcIndirectConnectDest=%d, totalSrcSiblingDirectConnectDest=%d, " +
							  "totalSrcSiblingIndirectConnectDest=%d, totalSrcDirectConnectDestSibling=%d, " +
							  "totalSrcIndirectConnectDestSibling=%d, totalSrcSiblingDirectConnectDestSibling=%d, " +
							  "totalSrcSiblingIndirectConnectDestSibling=%d, " +
							  "totalSrcOtherConnectDest=%d, " +
							  "totalSrcOtherConnectDestTgroup=%d, " +
							  "totalClientConnectDestTgroup=%d, %s",
							  typeN, 
							  hasPeripheral,
							  totalSrcDirectConnectDest, 
							  totalSrcIndirectConnectDest, 
							  totalSrcSiblingDirectConnectDest,
							  totalSrcSiblingIndirectConnectDest,  
							  totalSrcDirectConnectDestSibling, 
							  totalSrcIndirectConnectDestSibling,
							  totalSrcSiblingDirectConnectDestSibling,
							  totalSrcSiblingIndirectConnectDestSibling,
							  totalSrcOtherConnectDest, 
							  totalSrcOtherConnectDestTgroup, 
							  totalClientConnectDestTgroup, 
							  "\n");
			msg += s;			  
			
			s = String.format("isSrcConnectingDest=%b, isSrcSiblingConnectDest=%b, " +
							  "isSrcConnectingDestTgroup=%b, isSrcSiblingConnectDestTgroup=%b, " +
							  "isSrcOtherConnectDestTgroup=%b, %s",
							  isSrcConnectingDest, isSrcSiblingConnectDest,
							  isSrcConnectingDestTgroup, isSrcSiblingConnectDestTgroup, 
							  isSrcOtherConnectDestTgroup, "\n");
			msg += s;

			s = String.format(" typeNStatusExt=%08X, activePerm=%08X,%s", typeNStatusExt, ret, "\n");
			msg += s;
			

			log.debug("calcBeginningEndingRelations: rx=[{}], target=[{}] ====================================================\n, {}", 
					  rx.getId(),
					  target.getId(),
					  msg
					  );
		}

		// The cast sign-extends the byte, so a negative status sets every bit above 16. A status
		// of 2 with flags 0x07 returns 0x20007.
		ret = ((int)connStatus) << 16;
		ret = ret | typeNStatusExt;
		return ret;
	}	// end of calcBeginEndRelations()
	

	
	/**
	 * Reads the backing sets without taking the wrapper locks; it builds and logs text only when
	 * debugEnabled is above zero.
	 */
	public void dumpConnectRelations() {
		
		if (debugEnabled > 0) {
			String msg = "\n";
			
			msg += "Beginning ==============================\n";
			Iterator<ReceiverGroup> iterX = beginRelations.iterator();
			while(iterX.hasNext()) {
				ReceiverGroup relation = iterX.next();
				msg += relation.toDebugString();
			}
			msg += "Ending    ==============================\n";
			Iterator<TargetGroup> iterY = endRelations.iterator();
			while(iterY.hasNext()) {
				TargetGroup relation = iterY.next();
				msg += relation.toDebugString();
			}
			msg += "========================================\n";
			
			log.debug("setupConnectRelations: {}", msg);
		}
	}
	

	
	/**
	 * Uses the transmitter's cached same-PC status to report changes once. It returns the parent
	 * group only when the parent's status differs from the cache, and then stores the new status.
	 * With no parent, a non-zero cache is reset to 0. Every other case returns null.
	 */
	public TargetGroup findSamePcConnection(TransmitterDevice tx) {
		
		TargetGroup tgroup = findEndRelationById(tx.getId());
		if (tgroup != null) {
			
			byte samePcConnStatus = tx.getSamePcConnStatus();
			
			TargetGroup parent = tgroup.getParent();
			if (parent != null) {
				if (parent.isStatusChanged(samePcConnStatus)) {
					
					tx.setSamePcConnStatus(parent.getDisplayStatus());
					return parent;
				}
			} else {
				if (samePcConnStatus != 0) {
					tx.setSamePcConnStatus((byte) 0); 
				}
			}
		}
		return null;		
	}

}
