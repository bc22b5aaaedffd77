/*
 * Adds a public string value to RedundancyWorkingControl.
 */
package com.obterel.KX.manager.main;

public class PropertyItem extends RedundancyWorkingControl {
	
	public String value;
}
