/*
 * Adds a package-visible map of string entries to RedundancyWorkingControl.
 */
package com.obterel.KX.manager.main;

import java.util.HashMap;

public class DeviceAddProperties extends RedundancyWorkingControl {
	
	HashMap<String, String> entries;
	
}
