package com.obterel.KX.manager.main;

/**
 * Overview part: counting switch.
 */
public class SwitchStats extends DeviceCounts implements CountsMarker
{
}
