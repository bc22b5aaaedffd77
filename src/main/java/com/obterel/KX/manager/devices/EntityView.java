package com.obterel.KX.manager.devices;

/**
 * JSON view extending {@link DeviceView}.
 */
public class EntityView extends DeviceView{
}
