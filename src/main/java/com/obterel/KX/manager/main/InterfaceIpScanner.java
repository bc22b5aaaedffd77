/*
 * Scans the Windows registry for network interfaces that have an IP address recorded, then narrows
 * them by each adapter's Characteristics flags. findCandidateInterfaces walks every subkey under
 * the TCP/IP Interfaces key and builds InterfaceIpInfo records. filterByCharacteristics then loads
 * a map from normalized NetCfgInstanceId to Characteristics and keeps the candidates whose value
 * shares a bit with the mask. Both stages read HKEY_LOCAL_MACHINE through JNA and swallow every
 * registry failure, so a missing key or value yields an empty or shorter list rather than an
 * exception.
 */
package com.obterel.KX.manager.main;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InterfaceIpScanner {
    private static final WinReg.HKEY rootKey = WinReg.HKEY_LOCAL_MACHINE;

    private static final String interfacesKeyPath =
            "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Interfaces";
    private static final String adapterClassKeyPath =
            "SYSTEM\\CurrentControlSet\\Control\\Class\\"
                    + "{4d36e972-e325-11ce-bfc1-08002be10318}";

    private static final String dhcpIpAddressName = "DhcpIPAddress";
    private static final String ipAddressName = "IPAddress";
    private static final String netCfgInstanceIdName = "NetCfgInstanceId";
    private static final String characteristicsName = "Characteristics";

    private static final int CHARACTERISTICS_MASK = 0x4;

    /**
     * Runs both stages and prints each list, so the candidates dropped by the filter show up as
     * the difference between the two counts.
     */
    public static void main(String[] args) {
        List<InterfaceIpInfo> stage1 = findCandidateInterfaces();
        List<InterfaceIpInfo> filtered = filterByCharacteristics(stage1, CHARACTERISTICS_MASK);

        System.out.println("Stage1 candidates: " + stage1.size());
        for (InterfaceIpInfo info : stage1) {
            System.out.println("  " + info);
        }
        System.out.println();
        System.out.println("Filtered (Characteristics & 0x4 != 0): " + filtered.size());
        for (InterfaceIpInfo info : filtered) {
            System.out.println("  " + info);
        }
    }

    /**
     * Returns an empty list, not null, when the Interfaces key is missing or its subkeys cannot be
     * listed. Each entry keeps the subkey name exactly as read, and it is only normalized later
     * for matching.
     */
    public static List<InterfaceIpInfo> findCandidateInterfaces() {
        List<InterfaceIpInfo> candidates = new ArrayList<>();

        if (!registryKeyExists(rootKey, interfacesKeyPath)) {
            return candidates;
        }

        String[] guidKeys;
        try {
            guidKeys = Advapi32Util.registryGetKeys(rootKey, interfacesKeyPath);
        } catch (Win32Exception e) {
            return candidates;
        }

        for (String guidKey : guidKeys) {
            String subKeyPath = interfacesKeyPath + "\\" + guidKey;

            // DhcpIPAddress wins over IPAddress: once it exists, the loop moves on even if it
            // yields no usable address, so a static IPAddress on the same interface is never read.
            if (registryValueExists(rootKey, subKeyPath, dhcpIpAddressName)) {
                List<String> ips = readIpAddresses(rootKey, subKeyPath, dhcpIpAddressName);
                if (!ips.isEmpty()) {
                    candidates.add(new InterfaceIpInfo(guidKey, dhcpIpAddressName, ips));
                }
                continue;
            }

            if (registryValueExists(rootKey, subKeyPath, ipAddressName)) {
                List<String> ips = readIpAddresses(rootKey, subKeyPath, ipAddressName);
                if (!ips.isEmpty()) {
                    candidates.add(new InterfaceIpInfo(guidKey, ipAddressName, ips));
                }
            }
        }

        return candidates;
    }

    /**
     * Returns a new list in the candidates' order. It is empty when there are no candidates or the
     * adapter class key is missing, and a candidate whose GUID has no class entry is dropped, not
     * kept.
     */
    public static List<InterfaceIpInfo> filterByCharacteristics(List<InterfaceIpInfo> candidates,
                                                                int mask) {
        List<InterfaceIpInfo> result = new ArrayList<>();
        if (candidates.isEmpty()) {
            return result;
        }

        if (!registryKeyExists(rootKey, adapterClassKeyPath)) {
            return result;
        }

        // Loaded once per call, so each candidate costs a map lookup instead of a registry walk.
        Map<String, Integer> characteristicsMap = loadCharacteristics();

        for (InterfaceIpInfo candidate : candidates) {
            // Both the candidate GUID and the map keys go through normalizeGuid, so letter case
            // and surrounding braces do not affect the match.
            String guidKey = normalizeGuid(candidate.guid);
            Integer characteristics = characteristicsMap.get(guidKey);
            if (characteristics == null) {
                continue;
            }
            // Any shared bit is enough: with mask 0x4, a Characteristics of 0x84 passes because
            // 0x84 & 0x4 is 0x4, while 0x81 gives 0 and is dropped.
            if ((characteristics & mask) != 0) {
                result.add(candidate);
            }
        }

        return result;
    }

    /**
     * Visits every subkey of the adapter class key. Subkeys without a readable, non-empty
     * NetCfgInstanceId are skipped, and a missing or unreadable Characteristics is stored as 0,
     * which fails any mask.
     */
    private static Map<String, Integer> loadCharacteristics() {
        Map<String, Integer> map = new HashMap<>();

        String[] subKeys;
        try {
            subKeys = Advapi32Util.registryGetKeys(rootKey, adapterClassKeyPath);
        } catch (Win32Exception e) {
            return map;
        }

        for (String subKey : subKeys) {
            String subKeyPath = adapterClassKeyPath + "\\" + subKey;

            if (!registryValueExists(rootKey, subKeyPath, netCfgInstanceIdName)) {
                continue;
            }

            String netCfgInstanceId;
            try {
                netCfgInstanceId = Advapi32Util.registryGetStringValue(rootKey, subKeyPath,
                        netCfgInstanceIdName);
            } catch (Exception e) {
                continue;
            }

            if (netCfgInstanceId == null || netCfgInstanceId.isEmpty()) {
                continue;
            }

            int characteristics = 0;
            if (registryValueExists(rootKey, subKeyPath, characteristicsName)) {
                try {
                    characteristics = Advapi32Util.registryGetIntValue(rootKey, subKeyPath,
                            characteristicsName);
                } catch (Exception e) {
                    characteristics = 0;
                }
            }

            // If two subkeys normalize to the same id, the later one in registry order overwrites
            // the earlier.
            map.put(normalizeGuid(netCfgInstanceId), characteristics);
        }

        return map;
    }

    private static List<String> readIpAddresses(WinReg.HKEY rootKey, String subKeyPath,
                                                String valueName) {
        List<String> ips = new ArrayList<>();

        try {
            String value = Advapi32Util.registryGetStringValue(rootKey, subKeyPath, valueName);
            if (value != null) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty() && !"0.0.0.0".equals(trimmed)) {
                    ips.add(trimmed);
                    return ips;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            String[] values = Advapi32Util.registryGetStringArray(rootKey, subKeyPath, valueName);
            if (values != null) {
                for (String value : values) {
                    if (value == null) {
                        continue;
                    }
                    String trimmed = value.trim();
                    if (trimmed.isEmpty() || "0.0.0.0".equals(trimmed)) {
                        continue;
                    }
                    ips.add(trimmed);
                }
            }
        } catch (Exception ignored) {
        }

        return ips;
    }

    /**
     * Access errors count as "key absent", which the callers treat as nothing to scan.
     */
    private static boolean registryKeyExists(WinReg.HKEY rootKey, String subKeyPath) {
        try {
            return Advapi32Util.registryKeyExists(rootKey, subKeyPath);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean registryValueExists(WinReg.HKEY rootKey, String subKeyPath,
                                               String valueName) {
        try {
            return Advapi32Util.registryValueExists(rootKey, subKeyPath, valueName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Trims, upper-cases with Locale.ROOT so the result does not depend on the default locale, and
     * strips one pair of enclosing braces. For example, " {ab12-cd} " becomes "AB12-CD", and "{}"
     * is left as is because its length is 2.
     */
    private static String normalizeGuid(String guid) {
        if (guid == null) {
            return null;
        }
        String normalized = guid.trim().toUpperCase(Locale.ROOT);
        if (normalized.startsWith("{") && normalized.endsWith("}") && normalized.length() > 2) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }
}
