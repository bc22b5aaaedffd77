/*
 * Adapts NamedItemMap to the settings store: each override forwards to the owner's settings, so
 * lookups, inserts, updates and full loads act on the store directly. settings is set only in
 * VmManager.start, so the table must not be used before start runs. findById goes through
 * findVm, which only calls getVmcnDevice. deleteFromStore deletes the entry in the store, so takeById
 * drops it from the cache only when the store delete succeeded.
 */
package app.vm;

import com.obterel.KX.manager.devices.NamedItemMap;
import com.obterel.KX.manager.main.ServiceFacade;

public class VmTable extends NamedItemMap<DeviceConfig>
{
	final VmManager owner;

	public VmTable(VmManager owner)
	{
		super(DeviceConfig.class, ServiceFacade.getHardwareInfo().itemStore);
		this.owner = owner;
	}

	public DeviceConfig findVm(String itemId)
	{
		return owner.settings.getVmcnDevice(itemId);
	}

	public DeviceConfig[] sortedSnapshot()
	{
		return owner.settings.listDevices();
	}

	public DeviceConfig addVm(DeviceConfig vm)
	{
		return owner.settings.addDevice(vm);
	}

	public DeviceConfig updateVm(DeviceConfig vm)
	{
		return owner.settings.updateDevice(vm);
	}

	@Override
	public int deleteFromStore(String vmId)
	{
		return owner.settings.deleteDevice(vmId);
	}

	@Override
	public DeviceConfig updateItem(DeviceConfig item)
	{
		return updateVm(item);
	}

	@Override
	public DeviceConfig insertItem(DeviceConfig item)
	{
		return addVm(item);
	}

	@Override
	public DeviceConfig findById(String itemId)
	{
		return findVm(itemId);
	}

	@Override
	public DeviceConfig[] loadAll()
	{
		return sortedSnapshot();
	}
}
