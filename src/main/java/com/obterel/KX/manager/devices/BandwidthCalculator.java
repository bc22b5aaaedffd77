/*
 * Turns video parameters into a small bandwidth index. It sums three table offsets, one each for
 * refresh, video quality and bytes per pixel, then counts how many thresholds the sum exceeds.
 * paramsForPreset supplies fixed parameter sets, and toMap renders parameters as string query
 * values.
 */
package com.obterel.KX.manager.devices;

import app.manager.facade.QueryParams;

public class BandwidthCalculator {
    private static final short[] refreshOffsets     = {1000, 4000, 4000, 3000, 2000, 1000};                 // indexed by the position of the lowest set bit of refresh >> 4
    private static final int refreshOffsetsLength   = refreshOffsets.length;
    private static final short[] bandwidthOffsets   = {2867, 0,    2182, 2867};                             // indexed by colorDepth / 8
    private static final int bandwidthOffsetsLength = bandwidthOffsets.length;
    private static final short[] qtyOffsets         = {2695, 2000, 2224, 2441, 2695, 3217};                 // indexed by videoQty
    private static final int qtyOffsetsLength       = qtyOffsets.length;
    private static final short[] bandwidthLimits    = {5182, 6406, 7308, 8562, 9084, 10084};                // thresholds for the summed bandwidth
    private static final int bandwidthLimitsLength  = bandwidthLimits.length;

    /**
     * Refresh picks its offset from the lowest set bit of refresh >> 4: 128 gives 8, three shifts,
     * index 4 and an offset of 2000. A value of 0 runs the loop out and falls back to index 0, and
     * anything above 256 uses index 3. Preset 2 (refresh 128, 24 bits, quality 2) sums 2000 + 2224
     * + 2867 = 7091. That exceeds two thresholds, giving 2, which is bumped to 3 and then capped
     * at the quality, 2.
     */
    public static short computeBandwidthIndex(VideoParams videoParams) {
        short idx = 0;
        if (videoParams.refresh <= 256) {
            short n = (short)(videoParams.refresh >> 4);
            idx = 1;
            while (idx < refreshOffsetsLength) {
                if ((n & 1) != 0) break;
                n >>= 1;
                idx++;
            }
            if (idx >= refreshOffsetsLength) {
                idx = 0;
            }
        } else {
            idx = 3;
        }
        short bandwidth = refreshOffsets[idx];
        short videoIdx = videoParams.videoQty >= qtyOffsetsLength ? 0 : videoParams.videoQty;
        bandwidth += qtyOffsets[videoIdx];
        // colorDepth must stay below 32 and videoQty must be non-negative, since they index tables
        // of four and six entries; 8-bit color returns 1 at once.
        short bytesPixel = (short)(videoParams.colorDepth / 8);
        if (bytesPixel == 1) return 1;
        idx = bytesPixel;
        bandwidth += bandwidthOffsets[idx];
        for(idx = 0; idx < bandwidthLimitsLength && bandwidth > bandwidthLimits[idx]; ++idx) {
        }
        if (idx < bandwidthLimitsLength) {
            ++idx;
        }
        // An index of 6 after the increment skips this cap. For example, refresh 16, quality 5 and
        // 24 bits sum to 4000 + 3217 + 2867 = 10084, which passes five thresholds and returns 6.
        if (videoParams.videoQty < idx && idx < qtyOffsetsLength) {
            idx = videoParams.videoQty;
        }
        return idx;
    }

    /**
     * Presets outside 1 to 6 get the preset-4 values through default. Cases 5 and 6 still match
     * their own labels even though they follow it. bandwidthLimit is always 0.
     */
    public static VideoParams paramsForPreset(short preset) {
        VideoParams p = new VideoParams();
        p.bandwidthLimit = 0;
        switch(preset) {
        case 1:
            p.refresh = 256;
            p.colorDepth = 16;
            p.videoQty = 2;
            break;
        case 2:
            p.refresh = 128;
            p.colorDepth = 24;
            p.videoQty = 2;
            break;
        case 3:
            p.refresh = 128;
            p.colorDepth = 24;
            p.videoQty = 3;
            break;
        case 4:
        default:
            p.refresh = 64;
            p.colorDepth = 24;
            p.videoQty = 4;
            break;
        case 5:
            p.refresh = 64;
            p.colorDepth = 24;
            p.videoQty = 5;
            break;
        case 6:
            p.refresh = 32;
            p.colorDepth = 24;
            p.videoQty = 5;
        }
        return p;
    }

    /**
     * Each value becomes its decimal string under a fixed key; refresh is sent as BGRefresh.
     */
    public static QueryParams toMap(VideoParams videoParams) {
        QueryParams m = new QueryParams();
        m.put("BGRefresh", Short.toString(videoParams.refresh));
        m.put("BandwidthLimit", Short.toString(videoParams.bandwidthLimit));
        m.put("ColorDepth", Short.toString(videoParams.colorDepth));
        m.put("VideoQty", Short.toString(videoParams.videoQty));
        return m;
    }
}
