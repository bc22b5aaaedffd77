/*
 * Holds the result of each binding request under a key of switch type plus target id, and
 * summarizes these results for Device. Entries are added with their result code, can be flagged if
 * they succeeded, and are consumed by removeBinding.
 */
package com.obterel.KX.manager.devices;

import java.util.HashMap;
import java.util.Map;

import com.obterel.KX.manager.main.ResultCode;

public class BindingRegistry
{
	Map<String, BindingState> bindings = new HashMap<>();

	private static String makeKey(String type, String id)
	{
		return type + id;
	}

	public void setBindingFlag(String type, String id, boolean flag)
	{
		String key = makeKey(type, id);
		BindingState state = bindings.get(key);
		if( null == state )
		{
			return;
		}
		// Failed entries keep their flag unchanged.
		if( state.isSuccess() )
		{
			state.setFlag(flag);
		}
	}

	public void addBinding(String type, String id, ResultCode code)
	{
		bindings.put(makeKey(type, id), new BindingState(code.getValue()) );
	}

	public boolean removeBinding(String type, String id)
	{
		BindingState state = bindings.remove(makeKey(type, id));
		if( null == state )
		{
			return false;
		}
		if( state.isSuccess() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void clear()
	{

	}

	/**
	 * Ignores failed entries and stops scanning once both kinds are seen. For example, one flagged
	 * and one unflagged success give BINDING_MIXED, and failures alone give BINDING_NONE.
	 */
	public int getState()
	{
		if (0 == bindings.size())
		{
			return Device.BINDING_NONE;
		}
		//
		// check for flags
		//
		boolean isSuccess = false;
		boolean hasFlag = false;
		boolean hasNoFlag = false;
		for (Object val : bindings.values())
		{
			BindingState state = (BindingState) val;
			if (state.isSuccess())
			{
				if (!isSuccess)
				{
					isSuccess = true;
				}
				if (state.isFlagged())
				{
					if (!hasFlag)
					{
						hasFlag = true;
					}
				}
				else
				{
					if (!hasNoFlag)
					{
						hasNoFlag = true;
					}
				}
				if (hasNoFlag && hasFlag)
				{
					break;
				}
			}
		}
		if (!isSuccess)
		{
			return Device.BINDING_NONE;
		}
		if (!hasFlag)
		{
			return Device.BINDING_UNFLAGGED;
		}
		if (!hasNoFlag)
		{
			return Device.BINDING_FLAGGED;
		}
		return Device.BINDING_MIXED;

	}

	/**
	 * Counts entries of any result, failed ones included.
	 */
	public int getCount()
	{
		return bindings.size();
	}

}
