/*
 * Represents a group of receivers that either runs multi-view layouts or acts as a
 * boundless-switching group. execute hands multi-view requests to a MultiViewOperation created on
 * first use; otherwise it only reports whether boundless mode is active. getChildren lays the
 * members out as one row of connect nodes. getType2 registers the group with
 * ConnectRequestDispatcher once and keeps the value until refresh resets it.
 */
package com.obterel.KX.manager.devices;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

import app.layout.MultiViewOperation;
import geometry.Point;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

public class RxGroup extends DeviceGroup implements DeviceGroup2, DeviceCommandHandler
{
	public static final int MAX_RX_GROUP_MEMBER_NUMBER = 4;

	public static final int TYPE_MULTIDISPLAY = 0x01;
	public static final int TYPE_BOUNDLESS = 0x02;

	public boolean multidisplay = true;

	private boolean boundlessSwitch = false;
	private int boundlessMode = 0;

	private boolean loginFlag = false;
	private int cachedHash = 0;
	MultiViewOperation layoutHelper;

	public RxGroup()
	{

	}

	public RxGroup(String id, String name, String description,
			String ktype, int type, int boundless, boolean loginFlag,
			String[] memberIds, String[] memberNames) {

		super(id, name, description, ktype, memberIds, memberNames);

		// Only bit 0x01 of type is read; any positive boundless value turns switching on and is
		// kept as the mode.
		multidisplay = ((type & TYPE_MULTIDISPLAY) != 0);
		boundlessSwitch = (boundless > 0);
		boundlessMode = boundless;
		this.loginFlag = loginFlag;
	}

	@Override
	public ResultCode execute(DeviceProperties userData, DeviceTarget target )
	{
		if( multidisplay )
		{
			if( null == layoutHelper )
			{
				layoutHelper = new MultiViewOperation(this);
			}
			return layoutHelper.execute( userData, target );
		}
		else if( isConnected() )
		{
			return ResultCode.SUCCESS;
		}
		else
		{
			return ResultCode.NOTHING_TO_DO;
		}
	}

	@JsonIgnore
	public int getType()
	{
		// Reports only the multi-view bit; the boundless state is not encoded here.
		return multidisplay ? TYPE_MULTIDISPLAY : 0; // 0x01: multiview
	}

	public boolean getBoundlessSwitch()
	{
		return boundlessSwitch;
	}

	public void setBoundlessSwitch(boolean value)
	{
		// Turning switching on keeps an existing nonzero mode or picks 1; turning it off resets
		// the mode to 0.
		if (value)
		{
			if (boundlessMode == 0) // default boundless switching mode
			{
				boundlessMode = 1;
			}
		}
		else
		{
			boundlessMode = 0;
		}
		boundlessSwitch = value;
	}

	public int getBoundlessMode()
	{
		return boundlessSwitch ? boundlessMode : 0;
	}

	public void setBoundlessMode(int mode)
	{
		boundlessMode = mode;
		// Any positive mode switches boundless on, so getBoundlessMode and isConnected, which
		// reads the mode directly, agree.
		if( mode > 0 )
		{
			boundlessSwitch = true;
		}
	}

	public boolean getLoginFlag()
	{
		return loginFlag;
	}

	public void setLoginFlag(boolean loginFlag)
	{
		this.loginFlag = loginFlag;
	}

	@Override
	public List<ConnectNode> getChildren()
	{
		DeviceManager manager = ServerMain.getDeviceManager();
		java.util.List<ConnectNode> nodes = new ArrayList<>();
		int x = 0;
		int y = 1;
		for (String id : getMemberIds())
		{
			if (null == id)
			{
				continue;
			}
            RxDevice device = manager.getReceiver(id);
			if (null != device)
			{
				// Each receiver takes one column and dual-video or MR receivers take two. For
				// example, A single and B dual put A at (0,0) and B at (1,0),(2,0); null ids and
				// unknown receivers use no column.
				Point[] points = new Point[2];
				points[0] = new Point(x ++, 0);
				if (device.isDualVideo() || device.isMRReceiver())
				{
					points[1] = new Point(x ++, 0);
				}
				ConnectNode node = new ConnectNode(id, points);
				node.setFocus(getBoundlessMode());
				nodes.add(node);
			}
		}
		for (ConnectNode entry : nodes)
		{
			// x now holds the total column count, so in that example every node gets (3, 1).
			entry.setPosition(x, y);
		}
		return nodes;
	}

	@Override
	public int getType2()
	{
		if (0 == cachedHash)
		{
			cachedHash = ConnectRequestDispatcher.registerRequest(this);
		}
		return cachedHash;
	}

	@Override
	public void refresh()
	{
		cachedHash = 0;
	}

	@Override
	public boolean isConnected()
	{
		return boundlessMode > 0;
	}

	/**
	 * Removes the given member ID and empty entries, shifting the
	 * following members down and blanking the freed slot.
	 * 
	 * @param memberId
	 * @return the zero-based index of the last removed entry, or -1
	 */
	public int removeMemberId(String memberId)
	{
		String[] memberIds = getMemberIds();
		int length = memberIds.length;
		int pos = -1;
		for( int i = 0; i < length; ++i )
		{
			String current = memberIds[i];

			if (util.StringUtil.isEmpty(current)
					|| util.StringUtil.isEqual((Object) memberId, (Object) current))
			{
				pos = i;
				// Later members move down one slot and the freed last slot becomes empty, changing
				// getMemberIds's array in place. For example, {a,b,c} without b becomes {a,c,""}
				// and the method returns 1.
				for( int j = i + 1; j < length; ++j )
				{
					memberIds[j-1] =  memberIds[j];
				}
				--length;
				memberIds[length] = "";
				--i;
			}
		}
		return pos;
	}

 	/**
	 * @return index or -1
	 */
	@JsonIgnore
	public int indexOfMemberId(String rxId)
	{
		String[] ids = getMemberIds();
		for (int i = 0; i < ids.length; ++i)
		{
			// Exact match only, unlike the substring match in Device.findRxIdPosition.
			if (rxId.equals(ids[i]))
			{
				return i;
			}
		}
		return -1;
	}

}
