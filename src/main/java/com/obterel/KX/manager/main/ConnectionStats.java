/*
 * Connection section of the overview, holding only a total count.
 */
package com.obterel.KX.manager.main;

public class ConnectionStats implements CountsMarker
{
	public int total;
}
