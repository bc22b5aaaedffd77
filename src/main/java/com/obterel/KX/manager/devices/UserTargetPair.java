/*
 * Plain pair of a user id and a target id, filled by the constructor.
 */
package com.obterel.KX.manager.devices;

public class UserTargetPair
{
	public String userId;
	public String targetId;
	
	public UserTargetPair(String uid, String tid)
	{
		userId = uid;
		targetId = tid;
	}
}
