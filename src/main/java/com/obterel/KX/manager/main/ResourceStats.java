package com.obterel.KX.manager.main;

/**
 * Overview part: counting vmcn or streams.
 */
public class ResourceStats extends DeviceCounts implements CountsMarker
{
}
