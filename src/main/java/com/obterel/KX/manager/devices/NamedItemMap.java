/*
 * Concurrent cache of entities keyed by id, backed by abstract load, find, insert, update and
 * delete hooks that subclasses supply. When ServerMain reports it is not self-working, or the cache
 * was marked invalid, reads go to those hooks and refresh the cache; otherwise the cached map
 * answers directly. Writes validate
 * first, call the hook, then store the hook's result under its id. The size limit and
 * name-uniqueness checks throw ServiceException through SneakyThrows.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public abstract class NamedItemMap<T extends BaseEntity> extends ConcurrentHashMap<String, T> 
{
	private static final Logger LOG = Log.getLogger(NamedItemMap.class);
	
	/**
	 * A value of 0 or below, including this default, means checkLimit imposes no limit.
	 */
	private int maxSize = -1;
	private Class<? extends BaseEntity> itemClass;
	/** Cleared when the cached items went stale (for example after a permission change). */
	private volatile boolean valid = true;
	
	public NamedItemMap(Class<? extends BaseEntity> _itemClass)
	{
		super();
		itemClass = _itemClass;
	}

	public NamedItemMap(Class<? extends BaseEntity> _itemClass, int _maxSize)
	{
		super();
		itemClass = _itemClass;
		maxSize = _maxSize;
	}
	
	protected void setMaxSize(int _maxSize)
	{
		maxSize = _maxSize;
	}
	
	public abstract T[] loadAll() throws ServiceException;
	public abstract T findById(String _id);
	public abstract T insertItem(T _item) throws ServiceException;
	public abstract T updateItem(T _item);
	public abstract int deleteFromStore(String _id);
	public T[] getAll() throws ServiceException
	{
		loadItems(loadAll());
		valid = true;
		return sortedSnapshot();
	}

	public void setValid(boolean _valid)
	{
		valid = _valid;
	}

	/**
	 * The snapshot is sorted by name ignoring case. Array.newInstance builds an array of
	 * itemClass, so the cast to T[] holds at runtime.
	 */
	private T[] sortedSnapshot() {
		synchronized (this) {
			return (T[]) this.values().stream().sorted(Comparator.comparing(BaseEntity::getName, String.CASE_INSENSITIVE_ORDER)).toArray((n)->{
				return (T[]) Array.<BaseEntity>newInstance(itemClass, n);
			});
		}
	}
	
	public T[] ensureLoaded() throws ServiceException
	{
		if(!ServerMain.isSelfWorking() || !valid)
		{
			//load all
			return getAll();
		}
		else
		{
			return sortedSnapshot();
		}
	}
	
	public ResultCode validateNew(T _item)
	{
		return ResultCode.SUCCESS;
	}
	
	@SneakyThrows
	public ResultCode checkNameUnique(BaseEntity _item)
	{
		ResultCode ret;
		
		String id = _item.getId();
		String name = _item.getName();
		
		// Another entry with the same name but a different id fails the check. Names are compared
		// case-sensitively, the entry with the item's own id is skipped, and a null name always
		// passes.
		for(BaseEntity t: values())
		{
			if(name != null && !(id != null && id.equals(t.getId())))
			{
				if(name.equals(t.getName()))
				{
					throw new ServiceException(ResultCode.NAME_DUPLICATES);
				}
			}
		}
		
		ret = ResultCode.SUCCESS;
		
		return ret;
	}

	@SneakyThrows
	public void checkLimit()
	{
		// Example: with maxSize 10, an add is refused once 10 items are cached, before insertItem
		// is ever called.
		if(maxSize > 0 && size() >= maxSize)
		{
			throw new ServiceException(ResultCode.EXCEED_LIMIT);
		}
	}

	public T getById(String _id) throws ServiceException
	{
		// Outside self-working mode findById is the source: a missing item is also dropped from
		// the cache, and a found one is cached if absent.
		if (!ServerMain.isSelfWorking()) {
			BaseEntity item = findById(_id);
			if (item == null) {
				if (super.get(_id) != null)
					removeById(_id);
				return null;
			} else {
				if (!super.containsKey(_id))
					putItem((T) item);
				return (T) item;
			}
		}
		return (T) super.get(_id);
	}

	
	/**
	 * Reads the cache only; missing ids are skipped and the list follows the order of _ids.
	 */
	public List<T> listByIds(String[] _ids)
	{
		List<T> list = new ArrayList<T>();
		BaseEntity t;
		for(String i: _ids)
		{
			t = super.get(i);
			if(t != null) list.add((T) t);
		}
		return list;
	}
	
	public T addNew(T _item) throws ServiceException {
		T result;

		checkLimit();
		validateNew(_item);

		// Only a non-null result from insertItem is cached.
		result = insertItem(_item);
		if (result != null) {
			putItem(result);

		}
		return result;
	}
	
	public void putItem(T _item)
	{
		synchronized (this) {
			String key = _item.getId();
			// Items with a null id are logged and not stored.
			if (key == null) {
				LOG.debug("Unexpected null id when loading {}", _item.getClass().getName());
			} else
				put(key, _item);
		}
	}
	
	private T removeById(String _id)
	{
		T ret = null;
		synchronized (this) {
			ret = (T) super.remove(_id);
		}
		return ret;
	}
	
	public T replaceItem(T _item)
	{
		T result;
		
		validateNew(_item);

		result = updateItem(_item);

		synchronized (this) {
			if (result != null)
				put(result.getId(), result);
		}
			
		return result;
	}

	public T takeById(String _id)
	{
		// Removes the entry only when deleteFromStore reports the id; otherwise returns null and leaves
		// the cache as it is.
		int idx = deleteFromStore(_id);
		if(idx >= 0)
		{
			return removeById(_id);
		}
		return null;
	}
	
	/**
	 * Replaces the whole cache: it is emptied first, then every non-null item is stored through
	 * putItem.
	 */
	public void loadItems(T[] items)
	{
		//just reload all
		
		clear();
		
		synchronized(this)
		{
			if(items != null)
			{
				for(T i: items)
				{
					if(i == null)
					{
						LOG.debug("Unexpected null item when loading {}", items.getClass().getName());
					}
					else
						putItem(i);
				}
			}
		}
	}
}
