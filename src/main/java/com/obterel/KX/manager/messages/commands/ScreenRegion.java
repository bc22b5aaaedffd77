/*
 * One rectangle of a screen layout (0x132), in layout units with right and bottom inclusive.
 */
package com.obterel.KX.manager.messages.commands;

public class ScreenRegion {
	public int left;
	public int top;
	public int right;
	public int bottom;
}
