/*
 * Samples this JVM's CPU use once a second on a daemon thread and keeps both the latest reading
 * and an exponentially smoothed one. start launches the sampler at most once while it is running.
 * stop clears the flag and interrupts the sleep so the thread exits. The getters read percentages
 * from volatile fields without locking.
 */
package app.net;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class CpuMonitor {
	private final OperatingSystemMXBean osBean;
    private final int processorCount;
    private volatile double latestCpuUsage = 0.0;
    private volatile double smoothedCpuUsage = 0.0;
    /**
     * Weight of the newest sample in the average. For example, 0.3 keeps 70% of the previous
     * smoothed value.
     */
    private final double smoothingFactor;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread monitorThread;

    public CpuMonitor(double smoothingFactor) {
        this.osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        this.processorCount = osBean.getAvailableProcessors();
        this.smoothingFactor = smoothingFactor;
    }

    public void start() {
        // compareAndSet lets only one caller start a thread. After stop, a later start creates a
        // new one.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        monitorThread = new Thread(this::monitorLoop, "jvm-cpu-monitor");
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    public void stop() {
        running.set(false);
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }

    private void monitorLoop() {
        long lastCpuTime = osBean.getProcessCpuTime();
        long lastSystemTime = System.nanoTime();

        while (running.get()) {
            try {
                Thread.sleep(1000);
                long currentCpuTime = osBean.getProcessCpuTime();
                long currentSystemTime = System.nanoTime();

                // Process CPU nanoseconds divided by wall nanoseconds times cores. For example,
                // 0.5 s of CPU in 1 s on 2 cores gives 0.25, which reads as 25%.
                double cpuUsage = (double) (currentCpuTime - lastCpuTime) / (
                        (currentSystemTime - lastSystemTime) * processorCount
                );

                latestCpuUsage = cpuUsage;
                // Starts from 0, so early smoothed values lag. With factor 0.3, previous 0.20 and
                // sample 0.50, it becomes 0.29.
                smoothedCpuUsage = smoothingFactor * cpuUsage
                        + (1 - smoothingFactor) * smoothedCpuUsage;

                lastCpuTime = currentCpuTime;
                lastSystemTime = currentSystemTime;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that stop set and leaves the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    // 获取最新瞬时 CPU 使用率（百分比）
    public double getLatestCpuUsage() {
        return latestCpuUsage * 100;
    }

    // 获取平滑处理后的 CPU 使用率（百分比）
    public double getSmoothedCpuUsage() {
        return smoothedCpuUsage * 100;
    }
}
