/*
 * Mutable holder of total, active and offline device tallies, marked with CountsMarker.
 */
package com.obterel.KX.manager.main;

public class DeviceCounts implements CountsMarker {

	public int total;
	public int active;
	public int offline;
}
