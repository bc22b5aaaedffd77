/*
 * Mutable holder of the four shorts read by BandwidthCalculator; every field defaults to 0.
 */
package com.obterel.KX.manager.devices;

public final class VideoParams {
    public short refresh;
    public short colorDepth;
    public short videoQty;
    public short bandwidthLimit;
}
