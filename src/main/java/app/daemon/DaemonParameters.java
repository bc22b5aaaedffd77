/*
 * Keeps daemon tuning values in a two-level map of category to parameter to value, backed by
 * daemon_parameters.json in the working directory. The map is loaded when the class initializes.
 * Once startMonitor runs, MonitorThread reloads it whenever the file's modification time advances.
 * The put methods act as get-or-default: they return the stored value, or store the supplied
 * default and rewrite the whole file.
 */
package app.daemon;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import org.codehaus.jackson.map.ObjectMapper;

public class DaemonParameters {
    private static final String workingDirectory = System.getProperty("user.dir") + File.separator;
    private static final String parametersFilePath = workingDirectory + "daemon_parameters.json";
    /**
     * Modification time of the last file read, in milliseconds. -1 means nothing has been loaded
     * yet.
     */
    private static long lastLoadedModified = -1;
    private static Thread monitorThread;

    /**
     * Replaced as a whole on each successful reload, so a default added by a put method survives
     * only if it reached the file.
     */
    private static volatile ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Object>> parameters = new ConcurrentSkipListMap<>();
    static {
        loadParameters();
    }

    static void loadParameters() {
        try {
            final BasicFileAttributes file = Files.readAttributes(Paths.get(parametersFilePath), BasicFileAttributes.class);
            // Returns early unless the file is newer than the last load. A missing file makes
            // readAttributes throw; that is ignored, and the exists check below then skips
            // loading.
            if (lastLoadedModified != -1 && lastLoadedModified >= file.lastModifiedTime().toMillis()) {
                return;
            }
            if (lastLoadedModified == -1) {
                System.err.println("Loading daemon parameters first time ...");
            }
            else {
                System.err.println("Daemon parameters were changed, reloading ...");
            }
            // Recorded before parsing, so a file that fails to parse is not retried until it
            // changes again. The previous map stays in use meanwhile.
            lastLoadedModified = file.lastModifiedTime().toMillis();
        }
        catch (final Exception ignored) {
        }
        if (Files.exists(Paths.get(parametersFilePath))) {
            try {
                final byte[] data = Files.readAllBytes(new File(parametersFilePath).toPath());
                final String input = new String(data, StandardCharsets.UTF_8);
                System.err.println("Modified daemon parameters: " + input);
                parameters = new ObjectMapper().readValue(input, new ParameterMapType());
            }
            catch (final Exception e) {
                System.err.println("Failed to load daemon parameters: " + e.getMessage());
            }
        }
    }


    /**
     * Returns the stored value's toString, or stores defaultValue, writes the map and returns the
     * default. A failed write is ignored, so the default then lives only in memory.
     */
    public static String putString(final String category, final String parameter, final String defaultValue) {
        final ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Object>> params = parameters;
        if (params.containsKey(category)) {
            if (params.get(category).containsKey(parameter)) {
                return params.get(category).get(parameter).toString();
            }
        }
        else {
            params.put(category, new ConcurrentSkipListMap());
        }
        params.get(category).put(parameter, defaultValue);
        try {
            final String json = new ObjectMapper().writeValueAsString(params);
            Files.write(Paths.get(parametersFilePath), json.getBytes(StandardCharsets.UTF_8));
        }
        catch (final Exception ex) {}
        return defaultValue;
    }

    /**
     * Tries the entry for this IP, then the default key, else returns -1. Unlike the put methods
     * it never stores or writes anything, and a non-numeric entry throws NumberFormatException.
     */
    public static int getDeviceIdleTimeout(final String ip) {
        final String category = "device_idle_timeout(ip->ms)";
        final ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Object>> params = parameters;
        if (params.containsKey(category)) {
            if (params.get(category).containsKey(ip)) {
                return Integer.parseInt(params.get(category).get(ip).toString());
            }
            if (params.get(category).containsKey("default")) {
                return Integer.parseInt(params.get(category).get("default").toString());
            }
        }
        return -1;
    }

    /**
     * Parses the stored value through toString, so a JSON number and a numeric string both work. A
     * first call with default 5 stores 5 and returns it; later calls return whatever is stored.
     */
    public static int putInt(final String category, final String parameter, final int defaultValue) {
        final ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Object>> params = parameters;
        if (params.containsKey(category)) {
            if (params.get(category).containsKey(parameter)) {
                return Integer.parseInt(params.get(category).get(parameter).toString());
            }
        }
        else {
            params.put(category, new ConcurrentSkipListMap());
        }
        params.get(category).put(parameter, defaultValue);
        try {
            final String json = new ObjectMapper().writeValueAsString(params);
            Files.write(Paths.get(parametersFilePath), json.getBytes(StandardCharsets.UTF_8));
        }
        catch (final Exception ex) {}
        return defaultValue;
    }

    public static List<String> putList(final String category, final String parameter, final List<String> defaultValue) {
        final ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Object>> params = parameters;
        if (params.containsKey(category)) {
            // An entry that is present but is not a list is overwritten with defaultValue, and the
            // file is rewritten.
            if (params.get(category).containsKey(parameter) && params.get(category).get(parameter) instanceof List) {
                return (List<String>) params.get(category).get(parameter);
            }
        }
        else {
            params.put(category, new ConcurrentSkipListMap());
        }
        params.get(category).put(parameter, defaultValue);
        try {
            final String json = new ObjectMapper().writeValueAsString(params);
            Files.write(Paths.get(parametersFilePath), json.getBytes(StandardCharsets.UTF_8));
        }
        catch (final Exception ex) {}
        return defaultValue;
    }

    /**
     * Loads once right away, then starts the poller as a daemon thread so it does not keep the JVM
     * alive. Always returns true.
     */
    public static Boolean startMonitor() {
        loadParameters();
        (DaemonParameters.monitorThread = new MonitorThread("Working Parameters Monitor")).setDaemon(true);
        DaemonParameters.monitorThread.start();
        return true;
    }

    public static List<String> getRedundancyWorkingMacList() {
        final List<String> value = putList("redundancy_settings", "working_mac_list", new ArrayList<String>());
        if (value == null) {
            return new ArrayList<String>();
        }
        final List<String> list = new ArrayList<String>();
        for (final String mac : value) {
            // Uppercases and removes colons, hyphens and spaces, so aa:bb-cc dd:ee:ff becomes
            // AABBCCDDEEFF.
            final String macFormated = mac.toUpperCase().replace(":", "").replace("-", "").replace(" ", "");
            list.add(macFormated);
        }
        return list;
    }

    public static List<String> getJavaEnabledAlgorithms() {
        final List<String> value = putList("java_security", "enabledAlgorithms", new ArrayList<String>());
        if (value == null) {
            return new ArrayList<String>();
        }
        final List<String> list = new ArrayList<String>();
        for (final String alg : value) {
            // Only surrounding whitespace is removed; each name is otherwise kept as written.
            final String algFormated = alg.trim();
            list.add(algFormated);
        }
        return list;
    }
}
