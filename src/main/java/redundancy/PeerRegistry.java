/*
 * Keeps a process-wide record of remote servers in two concurrent maps, one keyed by active key
 * and one by standby key. Each update through getOrCreateActive or getOrCreateStandby refreshes
 * the last-seen time, applies the settings to the entry's Group and copies realStatus. The expire
 * methods mark entries unseen for over 3 s as status 1 and remove them after about 93 s. The
 * static queries read these maps to find peers, working peers and statuses by key or IP.
 */
package redundancy;

import encoding.StringUtils2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class PeerRegistry {
    public static final int MAX_STATE = 3;
    private static final long TIMEOUT_MS = 3000L;
    private String key;
    private String peerKey;
    public ServerSettings settings;
    private long lastSeen;
    /**
     * Starts at -1; expiry removes only entries whose code is still negative, so setStateCode with
     * 0 or more keeps an entry.
     */
    private int stateCode;
    private Group peer;
    /**
     * Volatile because queries on other threads read it. A value above 1 counts as working in
     * workingPeers and the is*Working checks, and 1 is also what the lookups return for unknown
     * keys.
     */
    private volatile int status;
    private static final ConcurrentHashMap<String, PeerRegistry> activeMap = new ConcurrentHashMap();
    private static final ConcurrentHashMap<String, PeerRegistry> standbyMap = new ConcurrentHashMap();

    private PeerRegistry(String key, long lastSeen, ServerSettings settings) {
        this.key = key;
        this.settings = settings;
        this.lastSeen = lastSeen;
        this.peer = new Group(settings.serverMode, "", "", key);
        this.stateCode = -1;
    }

    /**
     * In the standby form, key holds the active key and peerKey holds the standby key.
     */
    private PeerRegistry(String key, long lastSeen, ServerSettings settings, String peerKey) {
        this.key = key;
        this.peerKey = peerKey;
        this.settings = settings;
        this.lastSeen = lastSeen;
        try {
            this.peer = new Group(settings.serverMode, "", "", key);
            this.stateCode = -1;
        } catch (Exception e) {
        }
    }

    private void syncPeer() {
        this.settings.applyTo(this.peer);
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Maps every IP in each active entry's semicolon-separated IPList to its device id; a
     * duplicate IP keeps the last entry met, and any exception yields an empty map.
     */
    public static HashMap<String, String> buildIpMap() {
        HashMap ipMap = new HashMap();
        try {
            Iterator<String> keyIterator = activeMap.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                ServerSettings serverSettings = activeMap.get(key).settings;
                String[] ips = serverSettings.IPList == null ? new String[0] : serverSettings.IPList.split(";");
                String deviceId = StringUtils2.toText(serverSettings.devId);
                if ((ips != null) && (ips.length > 0)) {
                    String[] ipArray = ips;
                    int count = ipArray.length;
                    for (int j = 0; j < count; j++) {
                        String ip = ipArray[j];
                        ipMap.put(ip, deviceId);
                    }
                }
            }
            return ipMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap();
    }

    /**
     * An existing key is updated in place, so callers keep the same instance and Group; the put
     * re-inserts it in case expiry removed it in the meantime.
     */
    public static PeerRegistry getOrCreateActive(String activeKey, ServerSettings serverSettings) {
        long now = System.currentTimeMillis();
        PeerRegistry registry = activeMap.get(activeKey);
        if (registry == null) {
            registry = new PeerRegistry(activeKey, now, serverSettings);
        } else {
            registry.lastSeen = now;
            registry.settings = serverSettings;
        }
        registry.syncPeer();
        registry.status = serverSettings.realStatus;
        activeMap.put(activeKey, registry);
        return registry;
    }

    /**
     * One instance goes into both maps, under standbyKey and under activeKey, replacing any active
     * entry held for that key; both expiry passes then see it.
     */
    public static PeerRegistry getOrCreateStandby(String standbyKey, ServerSettings serverSettings, String activeKey) {
        long now = System.currentTimeMillis();
        PeerRegistry registry = standbyMap.get(standbyKey);
        if (registry == null) {
            registry = new PeerRegistry(activeKey, now, serverSettings, standbyKey);
        } else {
            registry.lastSeen = now;
            registry.settings = serverSettings;
        }
        registry.syncPeer();
        registry.status = serverSettings.realStatus;
        standbyMap.put(standbyKey, registry);
        activeMap.put(activeKey, registry);
        return registry;
    }

    public static void expireActive() {
        // Loops over a copy of the keys, so entries can be removed inside the loop.
        Object[] keys = activeMap.keySet().toArray();
        // Example: last seen at t=0, a run at t=5000 gives cutoff 2000 > 0, so status drops to 1.
        // Removal needs cutoff > lastSeen + 90000, which means a run more than 93000 ms after the
        // last update.
        long cutoff = System.currentTimeMillis() - 3000L;
        Object[] keyArray = keys;
        int count = keyArray.length;
        for (int j = 0; j < count; j++) {
            String key = (String) keyArray[j];
            PeerRegistry registry = activeMap.get(key);
            if (cutoff > registry.lastSeen) {
                // Only an actual change is pushed to the Group.
                if (registry.status != 1) {
                    registry.peer.setRealStatus(1);
                    registry.status = 1;
                }
                if ((registry.stateCode < 0) && (cutoff > registry.lastSeen + 90000L)) {
                    activeMap.remove(key);
                }
            }
        }
    }

    /**
     * Applies the same timing and removal rules as expireActive to the standby map.
     */
    public static void expireStandby() {
        Object[] keys = standbyMap.keySet().toArray();
        long cutoff = System.currentTimeMillis() - 3000L;
        Object[] keyArray = keys;
        int count = keyArray.length;
        for (int j = 0; j < count; j++) {
            String key = (String) keyArray[j];
            PeerRegistry registry = standbyMap.get(key);
            if (cutoff > registry.lastSeen) {
                if (registry.status != 1) {
                    registry.peer.setRealStatus(1);
                    registry.status = 1;
                }
                if ((registry.stateCode < 0) && (cutoff > registry.lastSeen + 90000L)) {
                    standbyMap.remove(key);
                }
            }
        }
    }

    public static String[] activeKeys() {
        return activeMap.keySet().toArray(new String[activeMap.size()]);
    }

    public static String[] standbyKeys() {
        return standbyMap.keySet().toArray(new String[standbyMap.size()]);
    }

    /**
     * Returns a new array of the Groups whose status is above 1, in map iteration order, which is
     * not fixed.
     */
    public static Group[] workingPeers() {
        ArrayList peerList = new ArrayList();
        Object[] keys = activeMap.keySet().toArray();
        int count = keys.length;
        for (int j = 0; j < count; j++) {
            String key = (String) keys[j];
            PeerRegistry registry = activeMap.get(key);
            if (registry.status > 1) {
                peerList.add(registry.peer);
            }
        }
        Group[] peers = new Group[peerList.size()];
        peerList.toArray(peers);
        return peers;
    }

    public static PeerRegistry findActive(String key) {
        return activeMap.get(key);
    }

    public static PeerRegistry findStandby(String key) {
        return standbyMap.get(key);
    }

    public static Group findActivePeer(String key) {
        PeerRegistry registry = activeMap.get(key);
        if (registry != null) {
            return registry.peer;
        }
        return null;
    }

    public static Group findStandbyPeer(String key) {
        PeerRegistry registry = standbyMap.get(key);
        if (registry != null) {
            return registry.peer;
        }
        return null;
    }

    public static boolean isActiveWorking(String key) {
        PeerRegistry registry = activeMap.get(key);
        if ((registry != null) && (registry.status > 1)) {
            return true;
        }
        return false;
    }

    public static boolean isStandbyWorking(String key) {
        PeerRegistry registry = standbyMap.get(key);
        if ((registry != null) && (registry.status > 1)) {
            return true;
        }
        return false;
    }

    /**
     * First looks for ip as one whole semicolon-separated entry of each entry's IPList and returns the first such match
     * in map iteration order. Then it tries ip as a map key, and otherwise returns 1.
     */
    public static int getStatusByIp(String ip) {
        Iterator<PeerRegistry> registryIterator = activeMap.values().iterator();
        while (registryIterator.hasNext()) {
            PeerRegistry registry = registryIterator.next();
            if ((registry != null) && (registry.settings != null)) {
                String ipList = registry.settings.IPList;
                if ((ipList != null) && ((";" + ipList + ";").indexOf(";" + ip + ";") > -1)) {
                    return registry.status;
                }
            }
        }
        PeerRegistry registry = activeMap.get(ip);
        if (registry != null) {
            return registry.status;
        }
        return 1;
    }

    /**
     * An unknown standby key reports 1, the same status that expiry assigns.
     */
    public static int getStandbyStatus(String key) {
        PeerRegistry registry = standbyMap.get(key);
        if (registry != null) {
            return registry.status;
        }
        return 1;
    }
}
