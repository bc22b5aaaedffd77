/*
 * Empty class with no fields or methods; DeviceSubBase extends it.
 */
package com.obterel.KX.manager.devices;

public class DeviceBase
{
	
}
