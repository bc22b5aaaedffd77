/*
 * Keeps RxGroup options in a name-keyed map backed by the manager's store, which
 * answers snapshots, lookups and deletes. Adds and updates both reject a duplicate name
 * before writing, and the base-class addItem and updateItem route through those checked paths.
 */
package com.obterel.KX.manager.devices;

import app.event.BaseEvent;

public class OptionList extends NamedItemMap<RxGroup> {
    final DeviceManager manager;

    public OptionList(DeviceManager manager) {
        // Unlike the other lists built here, no capacity from hardware info is passed.
        super(RxGroup.class);
        this.manager = manager;
    }

    @Override
    public RxGroup[] loadAll() {
        return manager.store.listRxGroups();
    }

    public RxGroup addOption(RxGroup option) {
        checkNameUnique(option);
        return manager.store.addRxGroup(option);
    }

    public RxGroup updateOption(RxGroup option) {
        checkNameUnique(option);
        return manager.store.updateRxGroup(option);
    }

    @Override
    public int deleteFromStore(String optionId) {
        return manager.store.removeRxGroup(optionId);
    }

    @Override
    public RxGroup findById(String optionId) {
        return manager.store.getRxGroup(optionId);
    }

    @Override
    public RxGroup updateItem(RxGroup item) {
        return updateOption(item);
    }

    @Override
    public RxGroup insertItem(RxGroup item) {
        return addOption(item);
    }
}
