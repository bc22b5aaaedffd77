/*
 * Device type codes as devices announce them (handshake devType, stored as deviceType): the high
 * byte is the class (0x01 transmitter, 0x02 receiver), the low byte the model; bit 0x80 is a
 * flag the handshake clears. The per-model capability table is not known here, so every code
 * gets the plain model of its class.
 */
package com.obterel.KX.manager.devices;

public class TypeCodes {
	public static final int CLASS_MASK = 0xFF00;
	public static final int TRANSMITTER = 0x0100;
	public static final int RECEIVER = 0x0200;
	public static final int FLAG_BIT = 0x80;

	private static final DeviceModel PLAIN_TX = new DeviceModel("TX", 0x10, 0, 0, 0, 0);
	private static final DeviceModel PLAIN_RX = new DeviceModel("RX", 0x10, 0, 0, 0, 0);

	public static boolean isTransmitter(int type) {
		return (type & CLASS_MASK) == TRANSMITTER;
	}

	public static boolean isReceiver(int type) {
		return (type & CLASS_MASK) == RECEIVER;
	}

	/**
	 * The stored type of an announced code: the code without the handshake flag bit.
	 */
	public static int getDeviceType(int code) {
		return code & ~FLAG_BIT & 0xFFFF;
	}

	public static DeviceModel getModel(int type) {
		return isReceiver(type) ? PLAIN_RX : PLAIN_TX;
	}
}
