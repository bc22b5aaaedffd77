package com.obterel.KX.manager.devices;

import database.DeviceView;

/**
 * JSON view extending {@link DeviceView}.
 */
public class EntityView extends DeviceView{
}
