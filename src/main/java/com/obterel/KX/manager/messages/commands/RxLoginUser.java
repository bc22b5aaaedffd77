/*
 * Presents one logged-in user of a receiver through getters whose names match the tags in
 * GetRxLoginUsersCommand's response format. Nothing is copied: each getter reads the session or
 * device when it is called.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.Date;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.session.ManagedSession;
import encoding.StringUtils2;

/**
 * One entry of the receiver login user list.
 * <pre>
 * TILE STRUCT
 * (
 * rxId:D8
 * rxName:S32
 * userId:D8
 * username:S32
 * role:D1
 * reserved:X1
 * loginTime:D8
 * )
 * </pre>
 * @see GetRxLoginUsersCommand
 * 
 *
 */
public class RxLoginUser {
	private ManagedSession session;
	private RxDevice device;

	public RxLoginUser(ManagedSession session, RxDevice dev) {
		this.session = session;
		this.device = dev;
	}

	public byte[] getRxIdBytes() {
		return device.getIdBytes();
	}

	public String getRxName() {
		return device.getName();
	}

	public byte[] getUserIdBytes() {
		return StringUtils2.stringToBytes(session.getUserId());
	}

	public String getUsername() {
		return session.getUsername();
	}

	/**
	 * The user type is narrowed to a byte, so only its low 8 bits are sent.
	 */
	public byte getUserRole() {
		return (byte) session.getUserType();
	}

	/**
	 * The session's creation time in milliseconds is used as the login time.
	 */
	public byte[] getLoginTimeBytes() {
		return StringUtils2.dateToBytes(new Date(session.getCreationTime()));
	}
}
