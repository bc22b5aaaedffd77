/*
 * License capacity figures for the overview; each field stays -1 unless set.
 */
package com.obterel.KX.manager.main;

public class LicenseInfo implements CountsMarker
{
		public int maxKeKx = -1;
		public int availableKeKx = -1;
		public int maxStreaming = -1;
		public int availableStreaming = -1;
}
