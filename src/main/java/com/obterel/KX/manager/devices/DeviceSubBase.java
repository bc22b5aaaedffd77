/*
 * Empty subclass that adds no fields or methods to DeviceBase.
 */
package com.obterel.KX.manager.devices;

public class DeviceSubBase extends DeviceBase
{
	
}
