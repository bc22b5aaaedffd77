/*
 * Marks which targets or device items are favorites, using ids the LogStore resolves from a stored
 * id string, and can move the favorites to the front of the caller's array in place. Each marking
 * call first clears every favorite flag, so items that are not matched end up unmarked. The add,
 * update and remove calls go straight to the LogStore and turn its return codes into ResultCode
 * values. init must run first, since it sets the service that every other call uses.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.LogStore;
import app.devicedb.ServiceException;
import app.vm.DeviceConfig;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import java.util.Arrays;
import java.util.HashMap;

public class FavoriteSorter
{
	private LogStore service;
	
	public void init()
	{
		service = ServerMain.getLogStore();
	}
	
	public DeviceTarget[] markFavorites(DeviceTarget[] targets, String favoriteTargetIds)
	{
		return markAndReorderFavorites(targets, favoriteTargetIds, false);
	}

	/**
	 * Favorites come back in the order the ids are returned; each id is used once and matched to
	 * the first target with that id. Example: targets [A,B,C,D] with ids "C,A" return [C,A], and
	 * with reorder the array becomes [C,A,B,D].
	 */
	public DeviceTarget[] markAndReorderFavorites(DeviceTarget[] targets, String favoriteTargetIds, boolean reorder)
	{
		if (targets != null && targets.length > 0)
		{
			//reset
			for (int i = 0; i < targets.length; i++)
			{
				DeviceTarget t = targets[i];
				if (t != null)
				{
					t.setFavorite(false);
				}
			}

			// An empty id string returns early, with all flags already cleared.
			if (favoriteTargetIds == null || favoriteTargetIds.isEmpty())
			{
				return new DeviceTarget[]{};
			}
			
			String[] ids = null;
			// A service failure is printed and then handled like an empty id list.
			try
			{
				ids = this.service.getFavoriteTargets(favoriteTargetIds);
			} 
			catch (ServiceException e)
			{
				e.printStackTrace();
			}
			if (ids == null || ids.length <= 0)
			{
				return new DeviceTarget[]{};
			}
			
			DeviceTarget[] favoriteItems = new DeviceTarget[ids.length];
			int k = 0;
			for (int i = 0; i < ids.length; i++)
			{
				String id = ids[i];
				
				if (id == null || id.isEmpty())
				{
					continue;
				}
				
				//skip duplicates
				int j;
				// favoriteItems holds the k targets matched so far, so a repeated id is found
				// among them and skipped.
				for (j = 0; j < k; j++)
				{
					if (favoriteItems[j].getId().equals(id))
					{
						break;
					}
				}
				if (j < k)
				{
					continue;
				}

				for (int m = 0; m < targets.length; m++)
				{
					DeviceTarget t = targets[m];
					if (t.getId().equals(id))
					{
						t.setFavorite(true);
						favoriteItems[k++] = t;
						
						break;
					}
				}
			}

			if (reorder)
			{
				// Sized for exactly the non-favorites, and the loop stops as soon as it is full.
				DeviceTarget[] otherItems = new DeviceTarget[targets.length - k];
				int l = 0;
				for (int i = 0; i < targets.length; i++)
				{
					if (!targets[i].isFavorite())
					{
						otherItems[l++] = targets[i];
					}
					else
					{
						continue;   //skip favorite items
					}
					
					if (l >= otherItems.length)
					{
						break;
					}
				}

				// favorites first, then the rest in their original order
				int i = 0;
				for (; i < k; i++)
				{
					targets[i] = favoriteItems[i];
				}
				for (int j = 0; j < l && i < targets.length; j++)
				{
					targets[i++] = otherItems[j];
				}
			}

			DeviceTarget[] returnItems = Arrays.copyOf(favoriteItems, k);
			return returnItems;
		}
		else
		{
			return new DeviceTarget[]{};
		}
	}
	
	/**
	 * Unlike the target version, favorites keep the order of items rather than the order of the
	 * ids. The same string is resolved twice, into item ids and linked TX ids, each kept as map
	 * keys. Type 3 items with a non-empty linked TX id match on that TX id, and all others match
	 * on their own id.
	 */
	public DeviceConfig[] markFavoriteItems(DeviceConfig[] items, String favoriteItemIds, boolean reorder)
	{
		if (items != null && items.length > 0)
		{
			//reset
			for (int i = 0; i < items.length; i++)
			{
				DeviceConfig t = items[i];
				if (t != null)
				{
					t.setFavorite(false);
				}
			}

			if (favoriteItemIds == null || favoriteItemIds.isEmpty())
			{
				return new DeviceConfig[]{};
			}
			
			//split
			HashMap<String, String> pcIdMap = new HashMap<>();
			try
			{
				String[] ids = this.service.getFavoriteGroups(favoriteItemIds);
				for (String id : ids)
				{
					if (id != null && !id.isEmpty())
					{
						pcIdMap.put(id, "");
					}
				}
			} 
			catch (ServiceException e)
			{
				e.printStackTrace();
			}
			HashMap<String, String> linkTxIdMap = new HashMap<>();
			try
			{
				String[] ids = this.service.getFavoriteTargets(favoriteItemIds);
				for (String id : ids)
				{
					if (id != null && !id.isEmpty())
					{
						linkTxIdMap.put(id, "");
					}
				}
			} 
			catch (ServiceException e)
			{
				e.printStackTrace();
			}

			// type 3 items with a linked TX are matched by that TX id, the others by their own id
			int k = 0;
			DeviceConfig[] favoriteItems = new DeviceConfig[items.length];
			for(int i = 0; i < items.length; i++)
			{
				DeviceConfig t = items[i];
				if (t.getType() == 3 && t.getLinkTxId().length() > 0)
				{
					if (linkTxIdMap.containsKey(t.getLinkTxId()))
					{
						t.setFavorite(true);
						favoriteItems[k++] = t;
					}
				}
				else if (pcIdMap.containsKey(t.getId()))
				{
					t.setFavorite(true);
					favoriteItems[k++] = t;
				}
			}
			
			// Reordering is skipped when nothing matched, so items stays as given.
			if (reorder && k > 0)
			{
				DeviceConfig[] otherItems = new DeviceConfig[items.length - k];
				int l = 0;
				for(int i = 0; i < items.length; i++)
				{
					if (!items[i].isFavorite())
					{
						otherItems[l++] = items[i];
					}
					else
					{
						continue;   //skip favorite items
					}
					
					if (l >= otherItems.length)
					{
						break;
					}
				}

				// favorites first, then the rest in their original order
				int i = 0;
				for (; i < k; i++)
				{
					items[i] = favoriteItems[i];
				}
				for (int j = 0; j < l && i < items.length; j++)
				{
					items[i++] = otherItems[j];
				}
			}

			if (k == 0)
			{
				return new DeviceConfig[]{};
			}
			else
			{
				DeviceConfig[] returnItems = Arrays.copyOf(favoriteItems, k);
				return returnItems;
			}
		}
		else
		{
			return new DeviceConfig[]{};
		}
	}

	public ResultCode addItem(String targetId, String favoriteItemId)
	{
		ResultCode rc;
		
		if(targetId == null || targetId.isEmpty()) 
			return ResultCode.TARGET_DOES_NOT_EXIST;
		
		try
		{
			// A return of -2 means the limit is exceeded, -1 a duplicate, and anything else
			// success; a ServiceException supplies its own result code.
			int ret = this.service.addFavorite(targetId, favoriteItemId);
			
			if (ret == -2)
			{
				rc = ResultCode.EXCEED_LIMIT;
			}
			else if (ret == -1)
			{
				rc = ResultCode.NAME_DUPLICATES;
			}
			else
			{
				rc = ResultCode.SUCCESS;
			}
		} 
		catch (ServiceException e)
		{
			e.printStackTrace();
			
			rc = e.getResultCode();
		}
		
		return rc;
	}
	
	public ResultCode updateItem(String newTargetName, String curTargetName)
	{
		ResultCode rt = ResultCode.SUCCESS;
		
		try
		{
			// Any negative return maps to FAIL.
			int ret = this.service.updateFavorite(newTargetName, curTargetName);
			if (ret < 0)
			{
				rt = ResultCode.FAIL;
			}
		} 
		catch (ServiceException e)
		{
			e.printStackTrace();
			rt = e.getResultCode();
		}
		
		return rt;
	}
	
	public ResultCode removeItem(String targetId, String favoriteItemId)
	{
		ResultCode result = ResultCode.SUCCESS;

		if (targetId == null || targetId.isEmpty())
			result = ResultCode.TARGET_DOES_NOT_EXIST;
		else {
			try {
				// Only -1 maps to DEVICE_NOT_FOUND; every other return counts as success.
				int ret = this.service.removeFavorite(targetId, favoriteItemId);
				if (ret == -1)
					result = ResultCode.DEVICE_NOT_FOUND;
			} catch (ServiceException e) {
				e.printStackTrace();
				result = e.getResultCode();
			}
		}
		
		return result;
	}

}
