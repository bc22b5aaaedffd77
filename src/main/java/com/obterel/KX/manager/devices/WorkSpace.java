/*
 * Holds one multi-monitor workspace of a receiver: a byte id, a name and a favorite flag, exposed
 * under ConnectedView. RxDevice keeps an array of these and looks one up by id.
 */
package com.obterel.KX.manager.devices;

import org.codehaus.jackson.map.annotate.JsonView;

import common.BaseBean;

public class WorkSpace extends BaseBean
{
	private byte workspaceId = 0;
	private String workspaceName = "";
	private byte favoriteFlag = 0;

	@JsonView(ConnectedView.class)
	public byte getWorkspaceId() {
		return workspaceId;
	}
	public void setWorkspaceId(byte id) {
		workspaceId = id;
	}
	@JsonView(ConnectedView.class)
	public String getWorkspaceName() {
		return workspaceName;
	}
	public void setWorkspaceName(String value) {
		workspaceName = value;
	}
	@JsonView(ConnectedView.class)
	public byte getFavoriteFlag() {
		return favoriteFlag;
	}
	public void setFavoriteFlag(byte value) {
		favoriteFlag = value;
	}

}
