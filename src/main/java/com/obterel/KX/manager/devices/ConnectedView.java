package com.obterel.KX.manager.devices;

/**
 * JSON view that adds the connection state of receivers to StandardDevice.
 */
public class ConnectedView extends StandardDevice {
}
