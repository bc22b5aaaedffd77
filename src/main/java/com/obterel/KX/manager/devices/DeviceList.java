/*
 * The manager's list of locations (accounts), cached by id and backed by the location rows of the
 * manager's store.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;

public class DeviceList extends NamedItemMap<IntStringDevice> {
	final DeviceManager manager;

	public DeviceList(DeviceManager manager) {
		super(IntStringDevice.class);
		this.manager = manager;
	}

	@Override
	public IntStringDevice[] loadAll() throws ServiceException {
		return manager.store.listLocations();
	}

	@Override
	public IntStringDevice findById(String id) {
		return manager.store.findLocation(id);
	}

	@Override
	public IntStringDevice insertItem(IntStringDevice item) throws ServiceException {
		return manager.store.addLocation(item);
	}

	@Override
	public IntStringDevice updateItem(IntStringDevice item) {
		return manager.store.updateLocation(item);
	}

	/**
	 * Only reports whether the id is cached; removeById deletes the location row.
	 */
	@Override
	public int deleteFromStore(String id) {
		return containsKey(id) ? 0 : -1;
	}

	/**
	 * Cached entries only; names are compared exactly.
	 */
	public IntStringDevice findByName(String name) {
		for (IntStringDevice d : values()) {
			if (d.getName().equals(name))
				return d;
		}
		return null;
	}

	/**
	 * Deletes the location row, then drops the entry from the cache.
	 */
	public IntStringDevice removeById(String id) {
		manager.store.deleteLocation(id);
		return remove(id);
	}
}
