/*
 * Keeps receivers in a name-keyed map backed by the manager's store. Each snapshot
 * sets every receiver's status to 0 and marks it managed before returning, so freshly loaded
 * receivers start from the same state. Adds pass the manager's receiver limit check before the
 * insert, and updates write straight through with no name check.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import app.event.BaseEvent;
import com.obterel.KX.manager.main.ServiceFacade;

public class ReceiverList extends NamedItemMap<RxDevice> {
    final DeviceManager manager;

    public ReceiverList(DeviceManager manager) {
        super(RxDevice.class, ServiceFacade.getHardwareInfo().maxReceivers);
        this.manager = manager;
    }

    @Override
    public RxDevice[] loadAll() throws ServiceException {
        final RxDevice[] receivers = manager.store.getRxDevices();

        // The flags are set on each object the store returned before the array is handed back.
        for (RxDevice rx : receivers) {
            rx.setStatus(0);
            rx.setManaged(true);
        }

        return receivers;
    }

    public RxDevice addReceiver(RxDevice rx) {
        // Runs before the insert, so the limit check can stop an add before anything is written.
        manager.checkRxLimit();
        return manager.store.addLegacyDevice(rx);
    }

    public RxDevice updateReceiver(RxDevice rx) {
        return manager.store.modifyLegacyDevice(rx);
    }

    @Override
    public int deleteFromStore(String rxId) {
        return manager.store.removeRxDevice(rxId);
    }

    @Override
    public RxDevice findById(String rxId) {
        return manager.store.findRxDevice(rxId);
    }

    @Override
    public RxDevice updateItem(RxDevice item) {
        return updateReceiver(item);
    }

    @Override
    public RxDevice insertItem(RxDevice item) {
        return addReceiver(item);
    }
}
