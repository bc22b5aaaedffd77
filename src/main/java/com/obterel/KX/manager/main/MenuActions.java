/*
 * Groups public fields, one per menu action, for the wizard, adding and removing devices, and
 * properties.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.security.RowColumn;

public class MenuActions {

	public DeviceRepository openWizard;
	
	public DeviceAddProperties addDevices;
	
	public RowColumn removeDevices;
	
	public PropertyItem deviceProperties;

	public PropertyItem rxProperties;

	public PropertyItem txProperties;
			
}
