/*
 * Tracks one user's launch from an rxId to a target as a bitmask of six stream slots, each holding
 * its own mode byte. addStreams and clearStreams set or zero slots and bits together, then
 * recompute the combined mode from slots 1 to 5.
 */
package com.obterel.KX.manager.session;

import java.util.Date;

/**
 * Stream launch of a user from a receiver to a target,
 * with the mode of each stream slot.
 */
public class StreamLaunch {
	private String    id;
	private String    launchId;
    private String    userId;
    private String    username;
    private String    rxId;
    private String    targetId;
    private byte      streams;
    private byte      mode;
    private byte[]    modeArray = new byte[6];   // # Stream slots
    private Date      startTime;
    
    public StreamLaunch() {	    	
	}    
	public StreamLaunch(String userId, String username, String rxId, String targetId, byte streams, byte mode) {	
		// The launchId only combines the two endpoints, so several launches between the same pair
		// share it; the id is built last, after every field it may read has been set.
		launchId = rxId+"_"+targetId;
		this.rxId = rxId;
		this.targetId = targetId;
		addStreams(streams, mode);
		this.userId = userId;
		this.username = username;
		this.startTime = new Date();
		id = ConnectionManager.buildConnectionId(this);
	}	
	public StreamLaunch(StreamLaunch streamLaunch) { 
		this.id = streamLaunch.getId();
		this.launchId = streamLaunch.getLaunchId();
		this.userId = streamLaunch.getUserId();
		this.rxId = streamLaunch.getRxId();
		this.targetId = streamLaunch.getTargetId();		
		this.modeArray = streamLaunch.getModeArray().clone();
		this.streams = streamLaunch.getStreams();
		this.mode = streamLaunch.getMode();
		this.startTime = streamLaunch.getStartTime();
		this.username = streamLaunch.getUsername();
	}	
	public String getId() {
		return(id);
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLaunchId() {
		return(launchId);
	}	
	public void setLaunchId(String launchId) {
		this.launchId = launchId;
	}
	public String getUserId() {
		return(userId);
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}	
	public byte getStreams() {
		return(streams);
	}
	public void setStreams(byte streams) {
		this.streams = streams;
	}	
	public Date getStartTime() {
		return(startTime);
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}	
	public byte getMode() {
		return(mode);
	}
	public void setMode(byte mode) {
		this.mode = mode;
	}
	public String getRxId() {
		return(rxId);
	}
	public void setRxId(String rxId) {
		this.rxId = rxId;
	}
	public String getTargetId() {
		return(targetId);
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}	
	public String getUsername() {
		return(username);
	}
	public void setUsername(String username) {
		this.username = username;
	}	
	protected void removeStreams(byte streams) {
		this.streams &= ~(streams & 0xff);
	}
	/**
	 * Only bits 0 to 5 map to slots. For example, streams 5 with mode 3 gives slots 0 and 2 mode
	 * 3; the bit mask gains 5, and the combined mode becomes 3 from slot 2.
	 */
	public void addStreams(byte streams, byte mode) {
		for (int i = 0; i < 6; i++)
			if ((streams&(1<<i))  != 0)
				modeArray[i] = mode;
		this.streams |= streams;
		updateMode();
	}
	/**
	 * Zeroes the chosen slots and clears their bits; clearing 4 after the 5/3 example leaves bit
	 * mask 1 and a combined mode of 0.
	 */
	public void clearStreams(byte remove) {
		for (int i = 0; i < 6; i++)
			if ((remove&(1<<i))  != 0)
				modeArray[i] = 0;
		this.streams &= (~remove);
		updateMode();
	}
	public void updateMode() {
		// Highest mode among slots 1 and up
		byte  mode = modeArray[1];
		// Comparisons use signed bytes, so a slot mode above 127 reads as negative and loses to 0.
		for (int i = 2; i < 6; i++)
			if (modeArray[i] > mode)
				mode = modeArray[i];
		this.mode = mode;
	}
	/**
	 * Returns the live array itself, and updateMode assumes any array set here has at least six
	 * entries.
	 */
	public byte[] getModeArray() {
		return(modeArray);
	}
	public void setModeArray(byte[] modeArray) {
		this.modeArray = modeArray;
	}
}
