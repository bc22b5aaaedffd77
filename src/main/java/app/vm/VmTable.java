/*
 * Adapts NamedItemMap to the settings store: each override forwards to the owner's settings, so
 * lookups, inserts, updates and full loads act on the store directly. settings is set only in
 * VmManager.start, so the table must not be used before start runs. findById goes through
 * removeById, which only calls findVm.
 */
package app.vm;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.NamedItemMap;
import com.obterel.KX.manager.main.ServiceFacade;

public class VmTable extends NamedItemMap
{
	final VmManager owner;

	public VmTable(VmManager owner)
	{
		super(DeviceConfig.class, ServiceFacade.getHardwareInfo().itemStore);
		this.owner = owner;
	}

	public DeviceConfig removeById(String itemId)
	{
		return owner.settings.findVm(itemId);
	}

	public DeviceConfig[] sortedSnapshot()
	{
		return owner.settings.getVms();
	}

	public DeviceConfig addVm(DeviceConfig vm)
	{
		return owner.settings.addVm(vm);
	}

	public DeviceConfig updateVm(DeviceConfig vm)
	{
		return owner.settings.updateVm(vm);
	}

	@Override
	public int indexOfId(String vmId)
	{
		return owner.settings.indexOfVm(vmId);
	}

	@Override
	public BaseEntity updateItem(BaseEntity item)
	{
		return updateVm((DeviceConfig)item);
	}

	@Override
	public BaseEntity insertItem(BaseEntity item)
	{
		return addVm((DeviceConfig)item);
	}

	@Override
	public BaseEntity findById(String itemId)
	{
		return removeById(itemId);
	}

	@Override
	public BaseEntity[] loadAll()
	{
		return sortedSnapshot();
	}
}
