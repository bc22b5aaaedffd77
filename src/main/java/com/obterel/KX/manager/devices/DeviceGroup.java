/*
 * Group entity holding parallel arrays of member ids and names, plus a device-type string that
 * defaults to "KE".
 */
package com.obterel.KX.manager.devices;

import org.codehaus.jackson.annotate.JsonIgnore;

import util.StringUtil;

public class DeviceGroup extends BaseEntity implements
		GroupMemberProvider {
	private String[] memberIds;
	private String[] memberNames;
	private String devKtype = "KE";
	
	public DeviceGroup(){
		super();
	}
	
	public DeviceGroup(String groupId, String groupName, String memo,String devKtype, 
			String[] memberIds, String[] memberNames) {
		super(groupId, groupName, memo);
		this.devKtype=devKtype;
		this.memberIds = memberIds;
		this.memberNames = memberNames;
		
	}

	@Override
	public String[] getMemberIds() {
		return memberIds;
	}
	public void setMemberIds(String[] memberIds) {
		this.memberIds = memberIds;
	}
	public String[] getMemberNames() {
		return memberNames;
	}
	public void setMemberNames(String[] memberNames) {
		this.memberNames = memberNames;
	}
	@JsonIgnore
	public int getMemberCount() {
		int ret = 0;
		if (getMemberIds() == null) {
			return ret;
		}
		for (String devId: getMemberIds()) {
			if (!StringUtil.isEmpty(devId)) {
				ret++;
			}
		}
		return ret;
	}

	public String getDevKtype() {
		return devKtype;
	}

	public void setDevKtype(String devKtype) {
		this.devKtype = devKtype;
	}
}
