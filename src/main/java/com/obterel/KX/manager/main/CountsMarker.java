/*
 * Marker interface with no methods; DeviceCounts implements it.
 */
package com.obterel.KX.manager.main;

public interface CountsMarker {
}
