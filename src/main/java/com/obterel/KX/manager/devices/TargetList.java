/*
 * Builds and maintains the target map from device configs held in the manager's
 * store. Each config becomes a TxMappedDevice or, when bound, a BoundReceiver; bindTransmitters
 * then resolves its transmitter ids to TransmitterDevice objects and updates its streams.
 * Snapshots drop configs that fail to build: each is deleted from the store and a BaseEvent with
 * code 519 is published carrying its id. Group ids are read from the store and pushed onto targets
 * through setTargetGroupIds, refreshGroupIds, loadGroupIds and refreshMatches.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import app.event.BaseEvent;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServiceFacade;
import java.util.Arrays;
import lombok.SneakyThrows;
import util.StringUtil;

public class TargetList extends NamedItemMap<DeviceTarget> {
    final DeviceManager manager;

    public TargetList(DeviceManager manager) {
        super(DeviceTarget.class, ServiceFacade.getHardwareInfo().maxTargets);
        this.manager = manager;
    }

    @Override
    public DeviceTarget[] loadAll() {
        final DeviceInfo[] configs = manager.store.getTargets();

        // Sized for every config and trimmed to count afterwards; for example, 5 configs with 1
        // failing give a 4-element array.
        DeviceTarget[] targets = new DeviceTarget[configs.length];

        int count = 0;
        for (int i = 0; i < configs.length; i++) {
            final DeviceTarget target = createTarget(configs[i]);
            // A null from createTarget comes from bindTransmitters, which returns null for a bound
            // config whose id is empty.
            if (target == null) {
                String key = configs[i].getId();

                //delete from data store
                manager.store.removeTarget(key);
                manager.eventBus.enqueue(new BaseEvent(519, key));
            } else {
                targets[count++] = target;
            }
        }

        return Arrays.copyOf(targets, count);
    }

    public DeviceTarget bindTransmitters(DeviceTarget target) {
        if (target == null) return null;

        final String[] txIds = target.getTxIds();

        // An unbound target gets one match per txIds entry, null where the id is empty. A bound
        // receiver is matched to the transmitter in manager.transmitters whose id equals the
        // target's own id.
        if (target instanceof BoundReceiver == false) {
            for (int i = 0; i < txIds.length; i++) {
                TransmitterDevice tx = StringUtil.isEmpty(txIds[i]) ? null :
                        manager.findTransmitter(txIds[i]);

                target.setMatchTx(i, tx);
            }
        } else {
            final String id = target.getId();
            if (StringUtil.isEmpty(id)) {
                return null;
            }

            TransmitterDevice tx = (TransmitterDevice) manager.transmitters.getById(id);

            ((BoundReceiver) target).setMatchTx(tx);
        }

        // Runs after every match is set, so the stream update sees the newly bound transmitters.
        target.updateStreams(16);

        return target;
    }

    public DeviceTarget createTarget(DeviceInfo config) {
        DeviceTarget target;

        if (config.isBound() == false) {
            target = new TxMappedDevice(config);
        } else {
            target = new BoundReceiver(config);
        }

        return bindTransmitters(target);
    }

    public DeviceTarget addTarget(DeviceTarget target) throws ServiceException {
        manager.store.addTarget(target);

        return bindTransmitters(target);
    }

    public DeviceTarget updateTarget(DeviceTarget target) {
        manager.store.modifyTarget(target);

        return bindTransmitters(target);
    }

    /**
     * Capacity and name are checked first. The config is then built and bound before the insert,
     * so a config that fails to build throws INVALID_TARGET_DATA without reaching the store. A
     * null config also ends in INVALID_TARGET_DATA, but only after checkLimit and checkNameUnique
     * have been given it.
     */
    public DeviceTarget registerTarget(DeviceInfo config) throws ServiceException {
        checkLimit();
        checkNameUnique(config);

        DeviceTarget target;

        if (config != null) {
            target = createTarget(config);
            if (target == null) {
                throw new ServiceException(ResultCode.INVALID_TARGET_DATA);
            }

            final DeviceInfo added = manager.store.addTarget(config);

            // The target is added through putItem and then also put under the id of the config the
            // store returned.
            putItem(target);

            final String key = added.getId();
            this.put(key, target);

            target.disconnect();

            return target;
        }

        throw new ServiceException(ResultCode.INVALID_TARGET_DATA);
    }

    @SneakyThrows
    public DeviceTarget modifyTarget(DeviceInfo config) {
        DeviceTarget target = manager.targets.getById(config.getId());
        if (target == null) {
            throw new ServiceException(ResultCode.TARGET_DOES_NOT_EXIST);
        }

        if (target.isBound() == false) {
            target.connect();
        }

        target.copyConfig(config);

        manager.store.modifyTarget(target);

        if (target instanceof BoundReceiver == false) {
            bindTransmitters(target);

            target.disconnect();
        }

        return target;
    }

    @Override
    public int deleteFromStore(String targetId) {
        int deviceIndex = manager.store.removeTarget(targetId);

        if (deviceIndex >= 0) {
            DeviceTarget target = getById(targetId);
            if (target != null) {
                target.connect();
            }
        }

        return deviceIndex;
    }

    @SneakyThrows
    public String[] loadGroupIds(String targetId) {
        final DeviceTarget target = manager.getTargetSynced(targetId);
        if (target == null) {
            throw new ServiceException(ResultCode.TARGET_DOES_NOT_EXIST);
        }

        final String[] groupids = manager.store.listTargetGroupIds(targetId);

        target.setTargetGroupIds(groupids);

        return groupids;
    }

    public void refreshMatches() {
        for (DeviceTarget target : values()) {

            // A bound target is matched on slot 0 only, any other target on slots 0 to 5; for
            // example, an unbound target with txIds[2] empty gets null in slot 2.
            final int txCount = target.isBound() ? 1 : 6;
            final String[] txIds = target.getTxIds();

            for (int i = 0; i < txCount; i++) {
                TransmitterDevice tx = StringUtil.isEmpty(txIds[i]) ? null :
                        manager.findTransmitter(txIds[i]);

                target.setMatchTx(i, tx);
            }

            target.disconnect();

            String targetId = target.getId();

            // loadGroupIds already sets the fetched group ids on the target; this call supplies them
            // through the lookup path and can throw if the target is gone.
            String[] groupIds = loadGroupIds(targetId);

            target.setTargetGroupIds(groupIds);
        }
    }

    public void setTargetGroupIds(String targetId, String[] groupIds) throws ServiceException {
        final DeviceTarget target = manager.getTargetSynced(targetId);
        if (target == null) {
            throw new ServiceException(ResultCode.TARGET_DOES_NOT_EXIST);
        }

        // The store comes first, then the cached target, then the targetGroups reload, so group
        // operations see the new membership.
        manager.store.setTargetGroups(targetId, groupIds);

        target.setTargetGroupIds(groupIds);

        manager.targetGroups.loadItems(manager.targetGroups.loadAll());
    }

    //addMember->refreshGroupIds
    public void refreshGroupIds() {
        // Unlike setTargetGroupIds, this does not refresh targetGroups; GroupList calls it
        // after every group change.
        for (DeviceTarget target : values()) {

            target.setTargetGroupIds(manager.store.listTargetGroupIds(target.getId()));
        }

    }

    public DeviceTarget findTarget(String targetId) {
        // Null or empty ids return null without a store lookup. Otherwise a new target is built
        // and bound from the stored config on each call instead of being taken from the map.
        if (targetId == null || targetId.isEmpty()) return null;

        final DeviceInfo config = manager.store.findTarget(targetId);
        if (config == null) return null;
        return createTarget(config);
    }

    @Override
    public DeviceTarget updateItem(DeviceTarget item) {
        return updateTarget(item);
    }

    @Override
    public DeviceTarget insertItem(DeviceTarget item) throws ServiceException {
        return addTarget(item);
    }

    @Override
    public DeviceTarget findById(String targetId) {
        return findTarget(targetId);
    }
}
