/*
 * Holds one preset entry: receiver ids, target ids, a parsed layout operation and a type in which
 * 0 means a normal preset. The constructors split comma-separated lists, so "r1,r2" becomes
 * {"r1","r2"}, and a null list stays null.
 */
package com.obterel.KX.manager.devices;

import org.codehaus.jackson.annotate.JsonIgnore;

import app.layout.OperationSet;

public class PresetItem
{
	private int presetItemType = 1;
	private String[] rxids;
	private String[] targetIds;
	private OperationSet layoutOperation;

	public PresetItem()
	{
	}

	public PresetItem(String rxidList, String targetidList )
	{
		presetItemType = 1;
		layoutOperation = null;
		rxids = null == rxidList ? null : rxidList.split(",");
		targetIds = null == targetidList ? null : targetidList.split(",");
	}

	public PresetItem(int type, String rxidList, String targetidList, String layoutParams )
	{
		// Type 0 is stored as 1, and a null or empty layout string leaves layoutOperation null.
		presetItemType = type == 0 ? 1 : type;
		rxids =  null == rxidList ? null : rxidList.split(",");
		targetIds = null == targetidList ? null : targetidList.split(",");
		if( null != layoutParams && !layoutParams.isEmpty() )
		{
			layoutOperation = OperationSet.parse( layoutParams );
		}
		else
		{
			layoutOperation = null;
		}
	}

	@JsonIgnore
	public String getFirstRxId()
	{
		if (null == rxids || rxids.length == 0)
		{
			return null;
		}
		return rxids[0];
	}

	/**
	 * Returns the stored array itself; Device edits its entries in place.
	 */
	public String[] getRxids()
	{
		return rxids;
	}

	public void setRxids(String[] rxids)
	{
		this.rxids = rxids;
	}

	public String[] getTargetIds()
	{
		return targetIds;
	}

	public void setPresetItemType(int type)
	{
		presetItemType = type;
	}

	public int getPresetItemType()
	{
		// A 0 set through setPresetItemType is replaced here and written back, so reads never see
		// 0.
		if( presetItemType == 0 )
		{
			presetItemType = Device.TYPE_NORMAL_PRESET;
		}
		return presetItemType;
	}

	public void setTargetIds(String[] targetIds)
	{
		this.targetIds = targetIds;
	}

	public OperationSet getLayoutOperation()
	{
		return layoutOperation;
	}

	public void setLayoutOperation(OperationSet operations)
	{
		layoutOperation = operations;
	}

	@JsonIgnore
	public boolean isVideoWall()
	{
		return getPresetItemType() == Device.TYPE_VIDEO_WALL;
	}

}
