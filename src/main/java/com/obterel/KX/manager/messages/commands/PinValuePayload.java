/*
 * Reply to a pin value read (524): the values of the pins, also given as property text
 * "0=v0\1=v1\..." keyed by pin index, so it reads like a properties reply.
 */
package com.obterel.KX.manager.messages.commands;

public class PinValuePayload extends PropertiesResponsePayload {
	private int[] pinValue;

	public int[] getPinValue() {
		return pinValue;
	}

	public void setPinValue(int[] pinValue) {
		this.pinValue = pinValue;
		StringBuilder text = new StringBuilder();
		for (int i = 0; pinValue != null && i < pinValue.length; i++)
			text.append(i).append('=').append(pinValue[i]).append('\\');
		this.properties = text.toString();
	}
}
