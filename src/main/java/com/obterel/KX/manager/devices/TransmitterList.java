/*
 * Keeps transmitters in a name-keyed map backed by the manager's store, which
 * answers lookups and index queries. Each snapshot sets every transmitter's status to 0 and marks
 * it managed before returning it. Adds run the manager's receiver and transmitter limit checks
 * before inserting, and updates write straight through with no name check.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import app.event.BaseEvent;
import com.obterel.KX.manager.main.ServiceFacade;

public class TransmitterList extends NamedItemMap<TransmitterDevice> {
    final DeviceManager manager;

    public TransmitterList(DeviceManager manager) {
        super(TransmitterDevice.class, ServiceFacade.getHardwareInfo().maxTransmitters);
        this.manager = manager;
    }

    @Override
    public TransmitterDevice findById(String txId) {
        return manager.store.findTxDevice(txId);
    }

    @Override
    public TransmitterDevice[] loadAll() throws ServiceException {
        final TransmitterDevice[] transmitters = manager.store.getTxDevices();

        // The flags are set on the objects the store returned, so every transmitter in a fresh
        // snapshot starts at status 0.
        for (TransmitterDevice tx : transmitters) {
            tx.setStatus(0);
            tx.setManaged(true);
        }

        return transmitters;
    }

    public TransmitterDevice addTransmitter(TransmitterDevice tx) {
        manager.checkRxLimit();
        manager.checkTxLimit();

        return manager.store.addDevice(tx);
    }

    public TransmitterDevice updateTransmitter(TransmitterDevice tx) {
        return manager.store.modifyDevice(tx);
    }

    @Override
    public int deleteFromStore(String txId) {
        return manager.store.removeTxDevice(txId);
    }

    @Override
    public TransmitterDevice updateItem(TransmitterDevice item) {
        return updateTransmitter(item);
    }

    @Override
    public TransmitterDevice insertItem(TransmitterDevice item) {
        return addTransmitter(item);
    }
}
