/*
 * Plain holder for one 18-byte detailed timing descriptor, whose field names the bracketed group
 * of EdidParser.EDID_FMT uses in the same order. Fields ending in Lsb hold the low 8 bits of
 * values whose upper bits sit in the shared Msbs bytes.
 */
package com.obterel.KX.manager.devices;

public class DetailedTiming {
	public short pixelClock;
	public byte hActivePixelsLsb;
	public byte hBlankingPixelsLsb;
	public byte hActiveBlankingMsbs;
	public byte vActivePixelsLsb;
	public byte vBlankingPixelsLsb;
	public byte vActiveBlankingMsbs;
	public byte hSyncOffsetPixelsLsb;
	public byte hSyncPulseWidthPixelsLsb;
	public byte vSyncOffsetPulseWidthLinesLsbs;
	public byte hSyncOffsetPulseWidthPixelsVSyncOffsetPulseWidthLinesMsbs;
	public byte displaySizeWidthLsb;
    public byte displaySizeHeightLsb;
	public byte displaySizeWidthHeightMsbs; /* 4 bits each */
	public byte hBorderPixels;
	public byte vBorderPixels;
	public byte features;
}
