/*
 * Gathers runtime metrics into a shared map of named long counters and, about every 10 seconds,
 * appends one JSON snapshot of the map to a per-day file in the perform directory under the
 * working directory. Code across the program feeds the map through the add and recordMax methods,
 * all under a single lock. ProbeThread calls sampleNow, which writes the snapshot with tick,
 * memory and CPU readings added, then zeroes the totals and reseeds the maxima from live queue
 * sizes. Every method does nothing while enabled is false, and ProbeThread sets that flag from
 * whether the directory exists. loadProbes and getProbeDates read the daily files back.
 */
package app.net;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;

import app.devicedb.DerbyDataAccess;
import com.obterel.KX.manager.main.ServerMain;

/**
 * Collects periodic runtime metrics, counters, CPU and memory samples, and
 * writes them to JSON probe files for later inspection.
 *
 * <p>Responsibilities:
 * <li>Maintain thread-safe counters for web/tcp/udp/channel activity.
 * <li>Sample CPU and memory periodically and persist samples to daily files.
 * <li>Expose query/load helpers for probe history.
 */
public class Probe {

    // Enabled flag -- true when the probe directory exists
    static volatile boolean enabled = false;

    private static final long FLUSH_INTERVAL_MS = 10000;  // flush every 10 s
    private static final String KEY_TICK = "tick";
    private static final String KEY_WEB_OVERVIEW = "web_ovw";
    private static final String KEY_WEB_CONNECTIONS = "web_con";
    private static final String KEY_WEB_TX = "web_txs";
    private static final String KEY_WEB_RX = "web_rxs";
    private static final String KEY_WEB_OTHER = "web_otr";
    private static final String KEY_TCP_IN = "tcp_in";
    private static final String KEY_TCP_OUT = "tcp_out";
    private static final String KEY_UDP_IN = "udp_in";
    private static final String KEY_UDP_OUT = "udp_out";
    private static final String KEY_CHANNEL_OUT = "ch_out";
    private static final String KEY_MX_EVENT = "mx_evt";
    private static final String KEY_MX_SQL = "mx_sql";
    private static final String KEY_MX_DBC = "mx_dbc";
    private static final String KEY_MX_SOC = "mx_soc";
    private static final String KEY_MEM_USED = "mem_used";
    private static final String KEY_CPU_USAGE = "cpu_usage";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Written after every sample so the file always ends as a closed JSON array, and writeSample
     * seeks back by this length to reopen it. The %n separators written elsewhere follow the
     * platform, so only this terminator has a fixed size of three bytes.
     */
    private static final byte[] NEWLINE_BYTES = "]\r\n".getBytes(StandardCharsets.UTF_8);

    // Telemetry directory (absolute)
    static final String probeDir = System.getProperty("user.dir")
            + File.separator + "perform" + File.separator;

    // Single lock for thread safety
    private static final Object lock = new Object();

    private static Thread probeThread;

    /**
     * CPU usage sampler.
     */
    static CpuMonitor cpuSampler = new CpuMonitor( 0.3 );

    // All counter values guarded by `lock`
    private static ConcurrentHashMap<String, Long> counters;

    static {
        // Every counter key must be present before the add and record methods run, because they
        // unbox counters.get(...) and a missing key would throw NullPointerException. tick,
        // mem_used and cpu_usage are first added by writeSample.
        counters = new ConcurrentHashMap<>();
        resetCounters();
    }

    /** Puts every counter key back at zero. */
    private static void resetCounters() {
        counters.put(KEY_WEB_OVERVIEW, 0L);
        counters.put(KEY_WEB_CONNECTIONS, 0L);
        counters.put(KEY_WEB_TX, 0L);
        counters.put(KEY_WEB_RX, 0L);
        counters.put(KEY_WEB_OTHER, 0L);
        counters.put(KEY_TCP_IN, 0L);
        counters.put(KEY_TCP_OUT, 0L);
        counters.put(KEY_UDP_IN, 0L);
        counters.put(KEY_UDP_OUT, 0L);
        counters.put(KEY_CHANNEL_OUT, 0L);
        counters.put(KEY_MX_EVENT, 0L);
        counters.put(KEY_MX_SQL, 0L);
        counters.put(KEY_MX_DBC, 0L);
        counters.put(KEY_MX_SOC, 0L);
    }

    /** Seed the max metrics with current readings. */
    private static void captureMaxValues() {
        if (!enabled) {
            return;
        }

        // Runs after every sample, once writeSample has restarted the totals at zero. The four max
        // keys start the next interval at the current queue levels, which the recordMax calls can
        // only raise.
        // Each reading stays 0 if fetching it throws.
        long maxEventQueue = 0L;
        long maxSqlQueueAny = 0L;
        long maxDbSocketAny = 0L;
        long maxSocketAny = 0L;

        try {
            maxEventQueue = ServerMain.getMessageBus().pendingCount();
        } catch (Exception ignored) {
        }

        try {
            // Only the largest server-group queue is kept; for sizes {3, 9, 4} mx_sql is seeded
            // with 9.
            int[] queues = ServerMain.getServerGroup().getRealStatusArray();
            for (int i = 0; i < queues.length; i++) {
                if (queues[i] > maxSqlQueueAny) {
                    maxSqlQueueAny = queues[i];
                }
            }
        } catch (Exception ignored) {
        }

        try {
            maxSocketAny = ServerMain.getConnectionRegistry().getCount();
        } catch (Exception ignored) {
        }

        try {
            // The log store is cast to DerbyDataAccess; any other type raises ClassCastException,
            // which is caught and leaves the reading at 0.
            if (ServerMain.getLogStore() != null
                    && ((DerbyDataAccess) ServerMain.getLogStore()).getDbAccess() != null) {
                maxDbSocketAny = ((DerbyDataAccess) ServerMain.getLogStore()).getDbAccess().getMaxQueueSize();
            }
        } catch (Exception ignored) {
        }

        // The readings are taken outside the lock so the component calls don't hold up counter
        // updates; each seed then only raises its maximum, as the record methods do.
        recordMaxEvent(0, maxEventQueue);
        recordMaxSql(maxSqlQueueAny);
        recordMaxDbConn(null, maxDbSocketAny);
        recordMaxSocket(maxSocketAny);
    }

    /** Ensure the probe directory exists (optionally create). */
    public static boolean ensureDirectory(String mode) {
        try {
            File f = new File(probeDir);
            // Only mode "enable", in any letter case, creates the directory; any other mode just
            // reports whether it exists. Nothing here sets enabled: ProbeThread sees the directory
            // on its next 10 s check.
            if ("enable".equalsIgnoreCase(mode) && !f.exists()) {
                return f.mkdirs();
            }
            return f.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Start internal threads that handle CPU sampling and periodic flush. */
    public static void start() {
        // The CPU sampler starts before the probe thread because each sample reads its smoothed
        // usage; the thread stops the sampler when it exits.
        cpuSampler.start();

        // Start sampler thread
        probeThread = new ProbeThread("Probe Thread");
        probeThread.start();
    }

    /** Load probe samples for a given day string (yyyy-MM-dd). */
    @SuppressWarnings("unchecked")
    public static ArrayList<Map<String, Object>> loadProbes(String day) {
        try {
            if (!enabled) {
                return new ArrayList<>();
            }
            ArrayList<Map<String, Object>> json_out;
            Date curDate = new Date();
            String dayVal = new SimpleDateFormat(DATE_FORMAT.toPattern()).format(curDate);
            // An empty day selects today's file; a null day throws inside the try, so the method
            // returns null rather than a list.
            if (!day.isEmpty()) {
                dayVal = day;
            }
            json_out = new ArrayList<>();
            Path baseDir = Paths.get(probeDir).toAbsolutePath().normalize();
            // The name is resolved under the probe directory and normalized; if the result leaves
            // that directory, as "../x" would, an empty list is returned and nothing is read.
            Path probeFile = baseDir.resolve(dayVal + "_probe.json").normalize();
            if (!probeFile.startsWith(baseDir)) {
                return json_out;
            }
            String file_path = probeFile.toString();
            // A missing file yields an empty list, while an unreadable file or malformed JSON is
            // caught below and yields null.
            if (Files.exists(Paths.get(file_path))) {
                byte[] z = Files.readAllBytes(new File(file_path).toPath());
                String jsonText = new String(z, StandardCharsets.UTF_8);
                ObjectMapper objectMapper = new ObjectMapper();
                json_out = objectMapper.readValue(jsonText, new ProbeListType());
            }
            return json_out;
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Return a list of available probe date strings (yyyy-MM-dd). */
    public static ArrayList<String> getProbeDates() {
        ArrayList<String> dates = new ArrayList<>();
        try {
            if (!enabled) {
                return dates;
            }
            File[] files = new File(probeDir).listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    // The date is the first ten characters, matching yyyy-MM-dd; a shorter
                    // matching name throws and is skipped. The list follows listFiles order, which
                    // is unspecified.
                    if (name.endsWith("_probe.json")) {
                        try {
                            dates.add(name.substring(0, 10));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return dates;
    }

    /**
     * Writes a single probe sample line to the daily JSON file.
     */
    private static void writeSample() {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            try {
                // Writing happens under the lock so no counter changes while the map is
                // serialized. The directory is checked again because it may have been removed
                // since enabled was set.
                if (new File(probeDir).exists()) {
                    Date curDate = new Date();
                    String date_str = DATE_FORMAT.format(curDate);
                    try (RandomAccessFile sampleFile = new RandomAccessFile(
                            probeDir + date_str + "_probe.json", "rw")) {

                    // An empty file starts a new array. Otherwise the trailing "]\r\n" is
                    // overwritten by a comma and line break, and the new object then overwrites or
                    // extends what remains; for example, a 120-byte file is reopened at offset
                    // 117.
                    long fileLen = sampleFile.length();
                    try {
                    if (fileLen == 0) {
                        sampleFile.write(String.format("[%n").getBytes(StandardCharsets.UTF_8));
                    } else {
                        // overwrite the closing bracket and continue the array
                        sampleFile.seek(fileLen - NEWLINE_BYTES.length);
                        sampleFile.write(String.format(",%n").getBytes(StandardCharsets.UTF_8));
                    }

                    ObjectMapper objectMapper = new ObjectMapper();
                    counters.put(KEY_TICK, System.currentTimeMillis());

                    // Capture RAM usage for probe
                    try {
                        Runtime rt = Runtime.getRuntime();
                        if (rt != null) {
                            counters.put(KEY_MEM_USED, (rt.totalMemory() - rt.freeMemory()));
                        }
                    } catch (Exception ignored) {
                    }

                    // Capture CPU usage for probe
                    try {
                        // The smoothed CPU value is scaled by 100 and truncated to long, so 0.457
                        // is stored as 45.
                        counters.put(KEY_CPU_USAGE, (long) (cpuSampler.getSmoothedCpuUsage() * 100));
                    } catch (Exception ignored) {
                    }

                    // The whole map, including the three extra keys, becomes one JSON object per
                    // sample; any exception here or above drops that sample without output.
                    byte[] jsonData = objectMapper.writeValueAsString(counters).getBytes(StandardCharsets.UTF_8);
                    sampleFile.write(jsonData);
                    sampleFile.write(NEWLINE_BYTES);
                    } catch (Exception writeEx) {
                        // Put the file back as it was before this sample so it stays a closed array.
                        if (fileLen >= NEWLINE_BYTES.length) {
                            sampleFile.seek(fileLen - NEWLINE_BYTES.length);
                            sampleFile.write(NEWLINE_BYTES);
                        }
                        sampleFile.setLength(fileLen);
                        throw writeEx;
                    }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The next interval starts here, under the same lock as the sample, so nothing added
            // after the sample is lost; captureMaxValues then raises the maxima to current levels.
            resetCounters();
        }

        // This runs after the lock is released because it queries other components before taking
        // the lock itself. Each written sample therefore covers the interval since the previous
        // one.
        captureMaxValues();
    }

    /**
     * Add to the web counter selected by the request path prefix.
     */
    public static void addWebTime(final String path, final long p_ms) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            // Prefixes are checked in this order and only the first match is charged. For example,
            // "/ws/devices/txs/5" with 12 ms adds 12 to web_txs, and any unmatched path goes to
            // web_otr. path must not be null.
            if (path.startsWith("/ws/system/systemOverview")) {
                counters.put(KEY_WEB_OVERVIEW, counters.get(KEY_WEB_OVERVIEW) + p_ms);
            } else if (path.startsWith("/ws/connections")) {
                counters.put(KEY_WEB_CONNECTIONS, counters.get(KEY_WEB_CONNECTIONS) + p_ms);
            } else if (path.startsWith("/ws/devices/txs")) {
                counters.put(KEY_WEB_TX, counters.get(KEY_WEB_TX) + p_ms);
            } else if (path.startsWith("/ws/devices/rxs")) {
                counters.put(KEY_WEB_RX, counters.get(KEY_WEB_RX) + p_ms);
            } else {
                counters.put(KEY_WEB_OTHER, counters.get(KEY_WEB_OTHER) + p_ms);
            }
        }
    }

    /** Increment the TCP inbound counter. */
    public static void addTcpIn(final long p_ms) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            // The get-then-put needs the lock because ConcurrentHashMap alone would not make the
            // increment atomic; the same holds for the other add methods.
            counters.put(KEY_TCP_IN, counters.get(KEY_TCP_IN) + p_ms);
        }
    }

    /** Increment the TCP outbound counter. */
    public static void addTcpOut(final long p_ms) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            counters.put(KEY_TCP_OUT, counters.get(KEY_TCP_OUT) + p_ms);
        }
    }

    /** Increment the UDP inbound counter. */
    public static void addUdpIn(final long p_ms) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            counters.put(KEY_UDP_IN, counters.get(KEY_UDP_IN) + p_ms);
        }
    }

    /** Increment the UDP outbound counter. */
    public static void addUdpOut(final long p_ms) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            counters.put(KEY_UDP_OUT, counters.get(KEY_UDP_OUT) + p_ms);
        }
    }

    /** Increment the channel outbound counter. */
    public static void addChannelOut(final String label, final long p_ms) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            counters.put(KEY_CHANNEL_OUT, counters.get(KEY_CHANNEL_OUT) + p_ms);
        }
    }

    /** Record maximum observed event metric. */
    public static void recordMaxEvent(final int channelId, final long queueLen) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            // Keeps the largest length reported since the last sample, starting from the level
            // seeded by captureMaxValues; a seed of 5 followed by reports of 3 and 8 leaves 8.
            if (queueLen > counters.get(KEY_MX_EVENT)) {
                counters.put(KEY_MX_EVENT, queueLen);
            }
        }
    }

    /** Record maximum observed DB connection metric. */
    public static void recordMaxDbConn(final String objId, final long connLen) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            if (connLen > counters.get(KEY_MX_DBC)) {
                counters.put(KEY_MX_DBC, connLen);
            }
        }
    }

    /** Record maximum observed socket-related metric. */
    public static void recordMaxSocket(final long socketLen) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            if (socketLen > counters.get(KEY_MX_SOC)) {
                counters.put(KEY_MX_SOC, socketLen);
            }
        }
    }

    /** Record maximum observed SQL queue size. */
    public static void recordMaxSql(final long sqlLen) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            if (sqlLen > counters.get(KEY_MX_SQL)) {
                counters.put(KEY_MX_SQL, sqlLen);
            }
        }
    }

    /**
     * Writes a probe sample; called by the probe thread.
     */
    static void sampleNow() {
        // The only way from outside this class to write a sample; ProbeThread calls it.
        writeSample();
    }

}
