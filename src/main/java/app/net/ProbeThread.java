/*
 * Runs the probe loop. Every 100 ms it checks the clock, and once more than 10 s have passed it
 * refreshes Probe.enabled from the directory's existence and writes a sample.
 * StringUtils2.cleanupOldFiles runs at start and whenever the day of the month changes. An
 * interrupt or any other exception ends the loop and stops the CPU sampler.
 */
package app.net;

import java.io.File;
import java.time.LocalDate;

import encoding.StringUtils2;

final class ProbeThread extends Thread {

    ProbeThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        long lastFlush = System.currentTimeMillis();
        long lastDay = LocalDate.now().getDayOfMonth();
        StringUtils2.cleanupOldFiles(Probe.probeDir, 7, ".json", "", "_probe");
        try {
            while (true) {
                if (System.currentTimeMillis() > lastFlush + 10000L) {
                    Probe.enabled = new File(Probe.probeDir).exists();
                    lastFlush = System.currentTimeMillis();
                    Probe.sampleNow();
                }
                if (lastDay != LocalDate.now().getDayOfMonth()) {
                    lastDay = LocalDate.now().getDayOfMonth();
                    StringUtils2.cleanupOldFiles(Probe.probeDir, 7, ".json", "", "_probe");
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
            // fall through to cleanup below
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Probe.cpuSampler.stop();
    }
}
