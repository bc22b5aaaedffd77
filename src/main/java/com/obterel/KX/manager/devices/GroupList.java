/*
 * Keeps group records in a name-keyed map backed by the manager's store, with
 * member lists held both in the store and on the cached record. Every change to a group or its
 * membership is followed by manager.targets.refreshGroupIds(), which reloads each target's group
 * ids from the store. Member operations first require the group to exist via getById and throw
 * TGROUP_DOES_NOT_EXIST otherwise. loadMemberIds returns the group's member ids as read from the
 * store.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import app.event.BaseEvent;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServiceFacade;
import lombok.SneakyThrows;

public class GroupList extends NamedItemMap<DeviceRecord> {
    final DeviceManager manager;

    public GroupList(DeviceManager manager) {
        super(DeviceRecord.class, ServiceFacade.getHardwareInfo().maxGroups);
        this.manager = manager;
    }

    @Override
    public DeviceRecord[] loadAll() {
        return manager.store.listTargetGroups();
    }

    public DeviceRecord addGroup(DeviceRecord group) {
        // The store insert comes before the refresh, because refreshGroupIds reads group ids from
        // the store.
        final DeviceRecord added = manager.store.addTargetGroup(group);

        manager.targets.refreshGroupIds();

        return added;
    }

    public DeviceRecord updateGroup(DeviceRecord group) {
        final DeviceRecord updated = manager.store.updateTargetGroup(group);

        manager.targets.refreshGroupIds();

        return updated;
    }

    @Override
    public int deleteFromStore(String groupId) {
        int index = manager.store.removeTargetGroup(groupId);

        if (index >= 0) {
            // A negative index means the store has no such group, so no refresh is done.
            manager.targets.refreshGroupIds();
        }
        return index;
    }

    @SneakyThrows
    public String[] loadMemberIds(String groupId) {
        final DeviceRecord tgroup = getById(groupId);
        if (tgroup == null) throw new ServiceException(ResultCode.TGROUP_DOES_NOT_EXIST);

        return manager.store.listTargetGroupMembers(groupId);
    }

    public void setMemberIds(String groupId, String[] memberIds) throws ServiceException {
        final DeviceRecord tgroup = getById(groupId);
        if (tgroup == null) throw new ServiceException(ResultCode.TGROUP_DOES_NOT_EXIST);

        // The store is written before the cached record, so if the store call throws, the cached
        // member list stays unchanged.
        manager.store.setTargetGroupMembers(groupId, memberIds);
        tgroup.setMemberIds(memberIds);

        manager.targets.refreshGroupIds();
    }

    public DeviceRecord addMember(String groupId, String memberId) throws ServiceException {
        final DeviceRecord tgroup = getById(groupId);
        if (tgroup == null) throw new ServiceException(ResultCode.TGROUP_DOES_NOT_EXIST);

        final DeviceRecord updated = manager.store.addTargetToGroup(groupId, memberId);
        // A null result from the store leaves the cached entry as it was, but the target refresh
        // still runs.
        if (updated != null) {
            put(groupId, updated);
        }

        manager.targets.refreshGroupIds();

        loadMemberIds(groupId);

        return updated;
    }

    public DeviceRecord removeMember(String groupId, String memberId) throws ServiceException {
        final DeviceRecord tgroup = getById(groupId);
        if (tgroup == null) throw new ServiceException(ResultCode.TGROUP_DOES_NOT_EXIST);

        // A negative index means nothing was removed, so the cache and targets are left alone and
        // the unchanged record is returned.
        int index = manager.store.removeTargetFromGroup(groupId, memberId);

        //refresh cache
        if (index >= 0) {
            tgroup.setMemberIds(loadMemberIds(groupId));
            put(groupId, tgroup);
            manager.targets.refreshGroupIds();
        }

        return tgroup;
    }

    public DeviceRecord findGroup(String groupId) {
        return manager.store.getTargetGroup(groupId);
    }

    @Override
    public DeviceRecord updateItem(DeviceRecord item) {
        return updateGroup(item);
    }

    @Override
    public DeviceRecord insertItem(DeviceRecord item) {
        return addGroup(item);
    }

    @Override
    public DeviceRecord findById(String groupId) {
        return findGroup(groupId);
    }
}
