/*
 * Online and idle user counts for the overview's users section.
 */
package com.obterel.KX.manager.main;

public class UserStats implements CountsMarker
{
	public int online;
	public int idle;
}
