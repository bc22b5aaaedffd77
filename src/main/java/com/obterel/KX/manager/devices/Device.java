/*
 * Models a preset that is either a normal preset or a video wall. It holds preset items, wall
 * parameters, a location account and a registry of per-switch binding results that is created only
 * when first needed. Video-wall queries read receiver ids from the first preset item only. They
 * cache a de-duplicated id list, and setItems and replaceRxId reset that cache. Binding methods
 * are synchronized and delegate to BindingRegistry, which is created on the first recorded result
 * and dropped by clearBindings. getType2 registers the device with ConnectRequestDispatcher once
 * and keeps the returned value until refresh clears it.
 */
package com.obterel.KX.manager.devices;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import app.layout.DisplayTarget;
import app.layout.OperationSet;
import app.layout.WallController;
import app.layout.WallParams;
import com.obterel.KX.manager.main.ResultCode;
import util.StringUtil;
import com.obterel.KX.manager.main.ServerMain;

public class Device extends BaseEntity implements DeviceGroup2, DeviceSettingsStore, GroupMemberProvider
{
	private static final byte DEFAULT_CONN_MODE = (byte) 2;

	public static final int TYPE_NORMAL_PRESET = 1;
	public static final int TYPE_VIDEO_WALL = 2;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FOUR = 4;
	public static final int TYPE_UNSET = 0;
	public static final int TYPE_DEFAULT = TYPE_NORMAL_PRESET;

	public static final int TYPE_INVALID = -1;

	public static final int BINDING_NONE = 0;
	public static final int BINDING_UNFLAGGED = 1;
	public static final int BINDING_MIXED = 2;
	public static final int BINDING_FLAGGED = 3;

	/**
	 * Value returned by registerRequest; 0 means not yet registered, so the next getType2 call
	 * registers again.
	 */
	private int cachedHash = 0;

	private byte connMode;


	private int type;
	private PresetItem[] items;
	private int status = 0;
	private WallParams tvwallParams;
	private String connecting;
	/**
	 * Bound normal presets keyed by id; stays null until the first addBoundPreset.
	 */
	private Map<String, BaseEntity> boundPresets = null;
    private String locationId;
	/**
	 * Cache for getVideoWallRxIds; null means it is rebuilt from items on the next call.
	 */
	private String videoWallRxIds[] = null;

	/**
	 * Stays null until setPropertyWithResult records a result; count and getBindingCount report -1
	 * while it is null.
	 */
	private BindingRegistry bindings = null;
	private String devKtype;
	/**
	 * Leaves type at 0 (TYPE_UNSET) and items null; locationId defaults to the id of the device
	 * list's current account.
	 */
	public Device()
	{
		devKtype = "KE";
		setDefaultConnMode(DEFAULT_CONN_MODE);
        if (locationId == null)
        {
            locationId = ServerMain.getDeviceManager().getCurrentAccount().getId();
        }
	}

	public Device(String id, String name, String desc, String p_ktype, int type)
	{
		this(id, name, desc, p_ktype, type, DEFAULT_CONN_MODE);
	}

	public Device(String id, String name, String desc, String p_ktype, int type, byte connMode)
	{
		super(id, name, desc);
		devKtype = p_ktype;
		this.type = type;
		items = null;
		this.connMode = connMode;
        if (locationId == null)
        {
            locationId = ServerMain.getDeviceManager().getCurrentAccount().getId();
        }
	}

	/**
	 * Fields are copied by reference, so items and tvwallParams are shared with base; bindings,
	 * bound presets, the rx id cache and cachedHash start empty.
	 */
	public Device(Device base)
	{
		super(base);
		devKtype = base.devKtype;
		connMode = base.getDefaultConnMode();
		type = base.getType();
		items = base.getItems();
		status = base.getStatus();
		tvwallParams = base.getTvwallParams();
		connecting = base.getConnecting();
        locationId = base.getLocationId();
	}

	public static String toIdString(int rawId)
	{
		return StringUtil.formatId(rawId);
	}

	public static int toIntId(String id)
	{
		return StringUtil.parseId(id);
	}

	@JsonIgnore
	public int getIntId()
	{
		return toIntId(getId());
	}

	@JsonIgnore
	public byte[] getTvwallIdBytes()
	{
		// A null result is returned unchanged, and only the first byte is marked.
		byte[] raw = StringUtil.toIdBytes(getId());
		if (isVideoWall() && raw != null)
		{
			// wall ids are ORed with 0x80
			raw[0] |= 0x80;
		}
		return raw;
	}

	public int getType()
	{
		return type;
	}

	@JsonIgnore
	public boolean isNormalPreset()
	{
		return type == TYPE_NORMAL_PRESET;
	}

	@JsonIgnore
	public boolean isVideoWall()
	{
		return type == TYPE_VIDEO_WALL;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public PresetItem[] getItems()
	{
		return items;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public byte getDefaultConnMode()
	{
		return connMode;
	}

	public void setDefaultConnMode(byte mode)
	{
		connMode = mode;
	}

	/**
	 * The cached rx ids were derived from the old items[0], so they are dropped.
	 */
	public void setItems(PresetItem[] items)
	{
		this.items = items;
		this.videoWallRxIds = null;
	}

	/**
	 * Unions the receiver ids of every item of every device into a set, so duplicates collapse and
	 * the output order is unspecified; null items and null rxid arrays are skipped.
	 */
	public static String[] collectRxIds(Collection<Device> source)
	{
		Set<String> set = new HashSet<>();
		for (Device dev : source)
		{
			PresetItem[] list = dev.getItems();
			for (int i = 0; null != list && i < list.length; ++i)
			{
				if (null != list[i])
				{
					String[] rxIds = list[i].getRxids();
					if (null != rxIds)
					{
						List<String> tmp = Arrays.asList(rxIds);
						set.addAll(tmp);
					}
				}
			}
		}
		return set.toArray(new String[0]);
	}

	public WallParams getTvwallParams()
	{
		return tvwallParams;
	}

	public void setTvwallParams(WallParams params)
	{
		// For a video wall the caller's params object itself is changed. defaultLayoutId becomes 3
		// when the ktype is MIX (compared case-insensitively) and 1 otherwise, so type and ktype
		// must be set before this call.
		if(isVideoWall())
		{
		    if(getDevKtype().equalsIgnoreCase("MIX"))
			    params.defaultLayoutId = 3;
		    else
			    params.defaultLayoutId = 1;
		}


		tvwallParams = params;
	}

	public String getConnecting()
	{
		return connecting;
	}

	/**
	 * Stores the argument as connecting; nothing is removed.
	 */
	@Override
	public void remove(String connecting)
	{
		this.connecting = connecting;
	}

	@Override
	synchronized public void setProperty(String switchType, String targetId, boolean flag)
	{
		// Only updates a result already recorded by setPropertyWithResult; with no registry or no
		// matching entry the call does nothing.
		if (null != bindings)
		{
			bindings.setBindingFlag(switchType, targetId, flag);
		}
	}

	@Override
	synchronized public void setPropertyWithResult(String switchType, String targetId, ResultCode code)
	{
		// A later result for the same switch type and target replaces the earlier one.
		if (null == bindings)
		{
			bindings = new BindingRegistry();
		}
		bindings.addBinding(switchType, targetId, code);
	}

	@Override
	synchronized public boolean hasProperty(String switchType, String targetID)
	{
		// Consumes the entry, removing it whatever its result. It returns true only if the result
		// was SUCCESS, so a second call for the same pair returns false.
		if (null != bindings)
		{
			return bindings.removeBinding(switchType, targetID);
		}
		return false;
	}

	synchronized public void clearBindings()
	{
		if (null != bindings)
		{
			bindings.clear();
		}
		// Dropping the registry makes count and getBindingCount return -1 again until a new result
		// is recorded.
		bindings = null;
	}

	@Override
	synchronized public int count()
	{
		// Returns -1 without a registry, otherwise a BINDING_ constant summarizing the successful
		// entries.
		if( null == bindings )
		{
			return -1;
		}
		return bindings.getState();
	}

	synchronized public int getBindingCount()
	{
		if( null == bindings )
		{
			return -1;
		}
		return bindings.getCount();
	}

	public int comparePriority(Device other)
	{
		// every preset currently ranks the same
		return 1;
	}

	/**
	 * Takes an account name and resolves it to an account id; the current locationId is kept when
	 * the lookup yields an empty id.
	 */
	public void setLocation(String l)
	{
        String accountId = ServerMain.getDeviceManager().getAccountId(l);
        if (!StringUtil.isEmpty(accountId))
        {
            setLocationId(accountId);
        }
	}

	public String getLocation()
	{
        return ServerMain.getDeviceManager().getAccountName(locationId);
	}

	public String getLocationId()
    {
        return locationId;
    }

    public void setLocationId(String locationId)
    {
        // Empty ids are ignored, so locationId cannot be cleared through this setter.
        if (!StringUtil.isEmpty(locationId))
        {
            this.locationId = locationId;
        }
    }


	public Map<String, BaseEntity> getBoundPresetMap()
	{
		return boundPresets;
	}

	/**
	 * Builds a fresh id-to-name map on each call. It returns null if no preset was ever bound and
	 * an empty map after clearBoundPresets.
	 */
	public Map<String, String> getBoundPresets()
	{
		if (null == boundPresets)
		{
			return null;
		}
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, BaseEntity> entry : boundPresets.entrySet())
		{
			result.put(entry.getKey(), entry.getValue().getName());
		}
		return result;
	}

	public void setBoundPresets(Object presetId)
	{
	}

	public void clearBoundPresets()
	{
		if (null != boundPresets)
		{
			boundPresets.clear();
		}
	}

	public void addBoundPreset(Device preset)
	{
		// Video walls are never bound; binding the same id again replaces the stored preset.
		if (preset.isVideoWall())
		{
			return;
		}
		if (null == boundPresets)
		{
			boundPresets = new HashMap<>();
		}
		boundPresets.put(preset.getId(), preset);
	}


	@JsonIgnore
	public boolean isBoundlessSwitchEnabled()
	{
		return null != tvwallParams && tvwallParams.isBoundlessEnabled();
	}


	@Override
	@JsonIgnore
	public String[] getMemberIds()
	{
		// Returns the raw rxid entries of the first item, including any ':' suffix, unlike
		// getVideoWallRxIds.
		if (!isVideoWall() || null == items || items.length <= 0)
		{
			return null;
		}
		return items[0].getRxids();
	}

	@JsonIgnore
	public String[] getVideoWallRxIds()
	{
		if (!isVideoWall())
		{
			return null;
		}
		// Takes items[0]'s rxids, skips empty ones, keeps the text before the first ':' and
		// de-duplicates. For example, {"A:1","A:2","B"} gives A and B in HashSet order.
		if (null == videoWallRxIds && null != items && items.length > 0)
		{
			String[] rxids = items[0].getRxids();
			HashSet<String> ids = new HashSet<>();
			for (int i = 0; null != rxids && i < rxids.length; ++i)
			{
				if (!StringUtils.isEmpty(rxids[i]))
				{
					ids.add(rxids[i].split(":")[0]);
				}
			}
			videoWallRxIds = new String[ids.size()];
			ids.toArray(videoWallRxIds);
		}
		return videoWallRxIds;
	}

	@JsonIgnore
	public String getVideoWallFirstRxId()
	{
		// The first entry follows HashSet iteration order, not necessarily the first rxid of
		// items[0].
		String[] rxIds = getVideoWallRxIds();
		if (null != rxIds && rxIds.length > 0)
		{
			return rxIds[0];
		}
		return null;
	}


	@Override
	public List<ConnectNode> getChildren()
	{
		if (!isVideoWall())
		{
			return null;
		}
		WallParams params = getTvwallParams();
		if (null == params)
		{
			return null;
		}
		// Nodes come from the wall parameters applied to the raw member ids.
		WallController helper = params.buildController(getMemberIds());
		return helper.getNodes();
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

	public boolean containsRxId(String rxId)
	{
		String[] allIds = getVideoWallRxIds();
		if (null != allIds)
		{
			for (String id : allIds)
			{
				// Compares against the stripped ids, so rxId must be given without a ':' suffix.
				if (id.equals(rxId))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isConnected()
	{
		// Only a video wall whose params enable boundless switching counts as connected.
		return isVideoWall() && isBoundlessSwitchEnabled();
	}

	// returns -1 or a 1-based display position
	public int findRxIdPosition(String rxId)
	{
		if (isVideoWall())
		{
			PresetItem[] items = getItems();
			if (null != items && items.length > 0)
			{
				String[] rxIds = items[0].getRxids();
				if (null != rxIds && rxIds.length > 0)
				{
					for (int i = 0; i < rxIds.length; ++i)
					{
						// Matches by substring, so "A" matches an entry "A:2"; at index 1 that
						// gives position 2.
						if (null != rxIds[i] && rxIds[i].contains(rxId))
						{
							return i + 1;
						}
					}
				}

			}
		}
		return -1;
	}

	public DisplayTarget getLayoutForRxId(String rxId)
	{
		int position = findRxIdPosition(rxId);
		if (-1 == position)
		{
			return null;
		}
		// A found position implies a video wall, and the wall parameters build the descriptor for
		// that 1-based position.
		return getTvwallParams().buildScreenDescriptor(this, position, rxId);
	}

	public boolean isCompatibleLayout(Device other, OperationSet set)
	{
		// Returns true when there is no other device or no own wall params; otherwise it returns
		// whatever hasChanged reports for the two params and the set.
		if (null == other || null == tvwallParams)
		{
			return true;
		}
		return tvwallParams.hasChanged(other.getTvwallParams(), set);
	}

	/**
	 * Rewrites matching ids in place inside each item's targetIds array and layout operation, and
	 * for a video wall also in the wall's layout request. The result tells the caller whether
	 * anything changed and needs saving.
	 */
	public boolean replaceTargetId(String oldId, String newId)
	{
		boolean needsSave = false;
		PresetItem[] presetItems = getItems();
		if (null == presetItems)
		{
			return needsSave;
		}
		for (PresetItem item : presetItems)
		{
			String[] ids = item.getTargetIds();
			if (null != ids && ids.length > 0)
			{
				for (int i = 0; i < ids.length; ++i)
				{
					if (StringUtil.isEqual((Object) ids[i], (Object) oldId))
					{
						needsSave = true;
						ids[i] = newId;
					}
				}
			}
			OperationSet ops = item.getLayoutOperation();
			if (null != ops)
			{
				// The replaceValue call comes first so it runs even when needsSave is already
				// true; with the operands reversed, short-circuiting would skip the replacement.
				needsSave = ops.replaceValue(oldId, newId) || needsSave;
			}
		}
		if (isVideoWall() && null != getTvwallParams())
		{
			OperationSet set = getTvwallParams().getLayoutRequest();
			if (null != set)
			{
				needsSave = set.replaceValue(oldId, newId) || needsSave;
			}
		}
		return needsSave;
	}

	public boolean replaceRxId(String oldId, String newId)
	{
		boolean needsSave = false;
		PresetItem[] presetItems = getItems();
		if (null == presetItems)
		{
			return needsSave;
		}
		for (PresetItem item : presetItems)
		{
			String[] ids = item.getRxids();
			if (null != ids && ids.length > 0)
			{
				for (int i = 0; i < ids.length; ++i)
				{
					if (StringUtil.isEqual((Object) ids[i], (Object) oldId))
					{
						needsSave = true;
						// An rxid changed, so the cached stripped ids are stale.
						videoWallRxIds = null;
						ids[i] = newId;
					}
				}
			}
		}
		return needsSave;
	}

	public String getDevKtype()
    {
    	// A normal preset always reports NA, and the field is overwritten to match.
    	if(isNormalPreset())
	    {
		    devKtype = "NA";
	    }

        return devKtype;
    }

    public void setDevKtype(String devKtype) {
    	// The argument is ignored for a normal preset, so the type must be set first for another
    	// ktype to be kept.
    	if(isNormalPreset())
	    {
	    	this.devKtype = "NA";
	    }
    	else
	    {
		    this.devKtype = devKtype;
	    }
    }
}
