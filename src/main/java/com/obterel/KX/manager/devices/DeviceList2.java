/*
 * Keeps the device collection as a name-keyed map whose reads and writes go through the manager's
 * store rather than local entries. Adds must pass the manager's limit check and a
 * name-uniqueness check before the store insert, while updates only check the name. The base-class
 * addItem and updateItem overrides route to these checked paths, so callers of the generic API get
 * the same validation.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import com.obterel.KX.manager.main.ServiceFacade;

public class DeviceList2 extends NamedItemMap<Device> {
    final DeviceManager manager;

    public DeviceList2(DeviceManager manager) {
        // The map capacity is taken from the hardware info's maxDevices.
        super(Device.class, ServiceFacade.getHardwareInfo().maxDevices);
        this.manager = manager;
    }

    public void handleEvent(DeviceBase2 entity) {

    }

    @Override
    public Device[] loadAll() {
        return manager.store.getPresets();
    }

    public Device addDevice(Device device) {
        // Runs before the name check and the insert, so a device rejected here is never written;
        // the limit check receives the device's video-wall flag.
        manager.checkLimit(device.isVideoWall());
        checkNameUnique(device);
        return manager.store.addTvwall(device);
    }

    public Device updateDevice(Device device) {
        checkNameUnique(device);
        return manager.store.savePreset(device);
    }

    @Override
    public int deleteFromStore(String id) {
        return manager.store.removePreset(id);
    }

    @Override
    public Device findById(String id) {
        return manager.store.getPreset(id);
    }

    public String[] getNames() {
        final Device[] devices = values().toArray(new Device[0]);
        final String[] names = new String[devices.length];

        for (int i = 0; i < devices.length; i++) names[i] = devices[i].getName();
        return names;
    }

    /**
     * If ensureLoaded throws ServiceException, the trace is printed and 0 is returned, because the
     * loop never ran.
     */
    public int countByType(int value) {
        int count = 0;

        try {
            final Device[] list = ensureLoaded();

            for (int i = 0; i < list.length; i++) {
                if (list[i].getType() == value) count++;
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public Device updateItem(Device item) {
        return updateDevice(item);
    }

    @Override
    public Device insertItem(Device item) {
        return addDevice(item);
    }
}
