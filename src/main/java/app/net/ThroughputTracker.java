/*
 * Measures byte throughput over a sliding window held in a ring of time buckets; the defaults give
 * 10 seconds of 10 buckets each, so 100 buckets of 100 ms. add, format and both readers call
 * advance first, which moves the ring forward to the present and zeroes the buckets that aged out.
 * The public entry points are synchronized, so one thread uses the ring at a time.
 */
package app.net;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class ThroughputTracker {
    private final int windowSeconds;
    private final int bucketsPerSecond;
    private final int bucketCount;
    private final long bucketNanos;
    private final long[] buckets;
    private long bucketStart;
    private int currentIndex;

    public ThroughputTracker() {
        this(10, 10);
    }
    
    public ThroughputTracker(int windowSeconds, int bucketsPerSecond) {
        if (windowSeconds <= 0 || bucketsPerSecond <= 0) {
            throw new IllegalArgumentException("windowSeconds and bucketsPerSecond must be > 0");
        }
        this.windowSeconds = windowSeconds;
        this.bucketsPerSecond = bucketsPerSecond;
        this.bucketCount = windowSeconds * bucketsPerSecond;
        // Integer division, so with 3 buckets per second each bucket spans 333,333,333 ns.
        this.bucketNanos = TimeUnit.SECONDS.toNanos(1) / bucketsPerSecond;
        this.buckets = new long[bucketCount];
        this.bucketStart = alignToBucket(System.nanoTime());
        this.currentIndex = 0;
    }

    // 1 KB, in bytes
    private static final long ONE_KB = 1024;
    // 1 MB, in bytes
    private static final long ONE_MB = 1024 * 1024;
    // 1 GB, in bytes
    private static final long ONE_GB = 1024 * 1024 * 1024;

    /**
     * Thread-safe byte addition into the rolling window.
     */
    public synchronized void add(long bytes) {
        if (bytes <= 0) {
            return;
        }

        advance();
        buckets[currentIndex] += bytes;
    }

    /**
     * Returns average bytes/sec over the rolling window.
     */
    private double getBytesPerSecond() {
        advance();

        long total = 0;
        for (long b : buckets) {
            total += b;
        }

        // Divides the window total by the window length: 5,000,000 bytes in a 10 s window gives
        // 500,000 B/s, even when the tracker has existed for less than 10 s.
        return total / (double) windowSeconds;
    }

    /**
     * Instantaneous throughput based on current time bucket.
     */
    private double getInstantBytesPerSecond() {
        advance();
        // Scales the current, still-filling bucket up to a second: 20,000 bytes in the current 100
        // ms bucket reads as 200,000 B/s.
        return buckets[currentIndex] * bucketsPerSecond;
    }

    private static final DecimalFormat FORMAT = new DecimalFormat("#.##");
    
    private String formatBytes(long bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("Bytes cannot be negative");
        }

        // Uses 1024-based units with at most two decimals; for example, 1536 gives "1.5 KB".
        if (bytes >= ONE_GB) {
            return FORMAT.format(bytes / (double) ONE_GB) + " GB";
        } else if (bytes >= ONE_MB) {
            return FORMAT.format(bytes / (double) ONE_MB) + " MB";
        } else if (bytes >= ONE_KB) {
            return FORMAT.format(bytes / (double) ONE_KB) + " KB";
        } else {
            return bytes + " B";
        }
    }

    public synchronized String format(boolean instant ) {
        double bps = instant ? getInstantBytesPerSecond() : getBytesPerSecond();
        return formatBytes((long) bps) + "/s";
    }

    private long alignToBucket(long nanos) {
        return (nanos / bucketNanos) * bucketNanos;
    }

    private void advance() {
        long now = alignToBucket(System.nanoTime());
        // Both bucket starts are aligned, so the difference divides into whole buckets.
        long elapsedBuckets = (now - bucketStart) / bucketNanos;

        if (elapsedBuckets <= 0) {
            return;
        }

        // Being idle longer than the whole window makes every bucket stale, so all are cleared and
        // the ring restarts at index 0.
        if (elapsedBuckets >= bucketCount) {
            // Entire window expired
            for (int i = 0; i < bucketCount; i++) {
                buckets[i] = 0;
            }
            currentIndex = 0;
            bucketStart = now;
            return;
        }

        // Zero out expired buckets
        for (int i = 0; i < elapsedBuckets; i++) {
            // Steps one bucket per elapsed slot and clears each one as it becomes current; 3
            // elapsed slots from index 98 of 100 clear 99, 0 and 1 and leave the index at 1.
            currentIndex = (currentIndex + 1) % bucketCount;
            buckets[currentIndex] = 0;
        }

        bucketStart += elapsedBuckets * bucketNanos;
    }

}
