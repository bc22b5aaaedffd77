/*
 * Keeps a process-wide snapshot of the host's usable IPv4 addresses and per-address network
 * details, and refreshes it whenever an OS watcher reports a change. The singleton's constructor
 * runs the first scan. Class initialization then schedules start() on a daemon thread, and start()
 * picks a Windows or Linux watcher that calls refreshIPv4List on every event. A refresh enumerates
 * interfaces through OSHI and keeps only up, connected, physical ones, matched to java.net
 * interfaces by MAC. It then rebuilds ipv4List, ipv4List_org and networkInfo, which the static
 * getters read without locking, and pushes a changed, sorted address string to the license
 * manager.
 */
package com.obterel.KX.manager.main;

import app.daemon.DaemonParameters;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * Cross-platform IP change watcher:
 *  - Windows: NotifyUnicastIpAddressChange
 *  - Linux: netlink RTM_NEWADDR/RTM_DELADDR
 */
@SuppressWarnings("restriction")
public final class CrossPlatformIpChangeMonitor
{
    private final static Logger LOG = Log.getLogger(CrossPlatformIpChangeMonitor.class);

    // ---------------- Singleton support (for auto-start) ----------------
    private static final int NCF_PHYSICAL = 0x00000004;
    /**
     * Serializes copyLocalNetworkInfo calls only; refreshIPv4List does not take this lock, so a
     * copy can still overlap a rebuild of the map.
     */
    private static final Object lockLocalAddress = new Object();
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile CrossPlatformIpChangeMonitor INSTANCE;
    private static final String ALLIP_SEP = ",";
    /**
     * Last sorted, comma-joined address string sent to the license manager; refreshIPv4List
     * compares against it so the manager is only called when the set of addresses changes.
     */
    private static String sIp4Hosts;

    /** Get the process-wide singleton instance (lazy initialized). */
    public static CrossPlatformIpChangeMonitor getInstance()
    {
        // The unlocked test avoids synchronizing once the instance exists; the second test inside
        // the class lock stops two racing threads from each building an instance and each running
        // the initial scan.
        if (INSTANCE == null)
        {
            synchronized (CrossPlatformIpChangeMonitor.class)
            {
                if (INSTANCE == null)
                {
                    INSTANCE = new CrossPlatformIpChangeMonitor();
                }
            }
        }
        return INSTANCE;
    }
    // --------------------------------------------------------------------

    // Snapshot of current IPv4 addresses.
    final private ConcurrentHashMap<String, NetworkInfo> networkInfo = new ConcurrentHashMap<String, NetworkInfo>();
    /**
     * Addresses that passed the MAC allow-list; getCurrentIPv4List hands out copies of it.
     */
    final private CopyOnWriteArrayList<InetAddress> ipv4List = new CopyOnWriteArrayList<>();
    /**
     * Every non-loopback IPv4 address on qualifying interfaces, taken before the MAC allow-list
     * filter is applied.
     */
    final private CopyOnWriteArrayList<InetAddress> ipv4List_org = new CopyOnWriteArrayList<>();

    /**
     * Makes start and stop idempotent; it is set only after the watcher has started, and only
     * inside the synchronized methods.
     */
    final private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Counts refreshes triggered by watcher events; the constructor's scan passes -5 and is not
     * counted.
     */
    final private AtomicLong networkChangeSequence = new AtomicLong(0L);

    /**
     * Created by start() for the current OS and stopped by stop(); null until the first start.
     */
    private OSWatcher osWatcher;

    // --- auto-start state ---
    private Thread autoStartHook; // daemon thread scheduled at class initialization
    private boolean autoStarted = false; // guard for idempotent auto start

    static
    {
        // The constructor's scan has already set sIp4Hosts, so resetting it here makes the next
        // refresh whose joined list differs from the reset value send the list to the license
        // manager again.
        getInstance().autoStartOnMainThread();
        // reset after the initial scan done by the constructor
        sIp4Hosts = "";
    }

    /** Private ctor to enforce singleton. Performs the initial scan of the IP addresses. */
    private CrossPlatformIpChangeMonitor()
    {
        // sIp4Hosts is still null at this point, so this scan pushes its list to the license
        // manager unless OSHI reports no interfaces and the refresh returns early.
        refreshIPv4List(null, null, -5);
    }

    /**
     * Renders count bytes from start as lowercase two-digit hex with no separators, e.g. {0x0A,
     * 0xFF} gives "0aff"; masking with 0xFF stops negative bytes from producing sign-extended
     * "ffffff.." text. A range that runs past the array yields an empty string.
     */
    private static String bytesToHexString(byte[] bs, int start, int count)
    {
        String result = "";
        try
        {
            for (int i = 0; i < count; i++)
            {
                String st = Integer.toHexString(bs[i + start] & 0XFF);
                if (st.length() == 1)
                {
                    st = "0" + st;
                }
                result += st;
            }
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            System.out.println("!!!!!!!!Wrong mac string: " + new String(bs));
            return StringUtils.EMPTY;
        }
    }

    // a method to collect all known net addresses
    public static InetAddress[] getAllNetAddrs()
    {
        // Copies the allow-listed snapshot into a new array, so later refreshes never change an
        // array the caller already holds.
        CrossPlatformIpChangeMonitor inst = CrossPlatformIpChangeMonitor.getInstance();
        if (inst != null)
            return inst.getCurrentIPv4List().toArray(new InetAddress[0]);
        else
            return null;
    }
    
    /**
     * Returns the parsed MAC of whichever IPv4 entry the ConcurrentHashMap iterates first; that
     * map has no defined order, so with several interfaces the choice doesn't follow address
     * order. IPv6 entries are skipped, and null is returned when no IPv4 entry exists.
     */
    public static byte[] getFirstMacAddr()
    {
    	CrossPlatformIpChangeMonitor inst = CrossPlatformIpChangeMonitor.getInstance();
        ConcurrentHashMap<String, NetworkInfo> networkInfo = inst.getCurrentNetworkInfo();
        for (Object k : networkInfo.keySet())
        {
        	NetworkInfo info = networkInfo.get(k);
        	if(info != null && info.isV4())
        	{
        		return IpAddressUtil.parseMacAddress(info.getMac());
        	}
        }
        return null;
    }
    
    public static InetAddress getFirstHostAddr(String prevIP)
    {
    	CrossPlatformIpChangeMonitor inst = CrossPlatformIpChangeMonitor.getInstance();
        InetAddress[] aIps = inst.getCurrentIPv4List().toArray(new InetAddress[0]);
        if(aIps != null && aIps.length >= 1)
        {
        	InetAddress retFirst = aIps[0];
        	if(prevIP != null)
        	{
        		for(int i = 0; i < aIps.length; i++)
        		{
        			if(aIps[i].getHostAddress().equals(prevIP))
        			{
        				return aIps[i];
        			}
        		}
        		
        		return retFirst;
        	}
        	else
        	{
        		return retFirst;
        	}
        }
        else
        {
        	return null;
        }
    }
    
    /**
     * Keys are compared with szIP through IpAddressUtil.isSameAddress rather than string equality; the
     * first match's MAC is parsed and returned, or null if nothing matches.
     */
    public static byte[] getMacAddrByIp(String szIP)
    {
    	CrossPlatformIpChangeMonitor inst = CrossPlatformIpChangeMonitor.getInstance();
        ConcurrentHashMap<String, NetworkInfo> networkInfo = inst.getCurrentNetworkInfo();
        for (Object k : networkInfo.keySet())
        {
        	NetworkInfo info = networkInfo.get(k);
        	if(info != null && IpAddressUtil.isSameAddress((String)k, szIP, false))
        	{
        		return IpAddressUtil.parseMacAddress(info.getMac());
        	}
        }
        return null;
    }

    /**
     * Builds a detached map of plain maps keyed by address text, so callers can't touch the live
     * NetworkInfo objects. The ipCast and addrCast keys appear only when a broadcast address was
     * recorded, which InterfaceAddress never reports for IPv6.
     */
    public static HashMap<String, HashMap<String, Object>> copyLocalNetworkInfo()
    {
        synchronized (lockLocalAddress)
        {
            HashMap<String, HashMap<String, Object>> ret = new HashMap<String, HashMap<String, Object>>();
            CrossPlatformIpChangeMonitor inst = CrossPlatformIpChangeMonitor.getInstance();
            ConcurrentHashMap<String, NetworkInfo> networkInfo = inst.getCurrentNetworkInfo();
            for (Object k : networkInfo.keySet())
            {
                NetworkInfo info = networkInfo.get(k);
                if (info == null)
                    continue;
                HashMap<String, Object> mapValue = new HashMap<String, Object>();
                mapValue.put("v4", info.isV4());
                mapValue.put("up", info.isUp());
                mapValue.put("prefix", info.getPrefix());
                mapValue.put("ip", info.getIp());
                if (info.getAddrCast() != null)
                {
                    mapValue.put("ipCast", info.getIpCast());
                    mapValue.put("addrCast", info.getAddrCast());
                }
                mapValue.put("addrIP", info.getAddrIP());
                mapValue.put("mac", info.getMac());
                ret.put((String) k, mapValue);
            }
            return ret;
        }
    }

    /** Schedule the auto start on a small daemon thread. */
    private void autoStartOnMainThread()
    {
        // The guard turns repeated calls into no-ops. The daemon thread can't keep the JVM alive,
        // and an exception from start(), such as an unsupported OS, ends only that thread, not
        // class initialization.
        if (autoStarted)
            return;
        autoStarted = true;
        autoStartHook = new Thread(() ->
        {
            // a tiny delay to stay close to main thread execution start (optional)
            try
            {
                // An interruption is swallowed and start() still runs.
                Thread.sleep(50);
            }
            catch (InterruptedException ignored)
            {
            }
            start(); // idempotent protected by 'running'
        }, "AutoStartIpMonitor");
        autoStartHook.setDaemon(true);
        autoStartHook.start();
    }

    /** Start monitoring (idempotent). */
    public synchronized void start()
    {
        // The watcher is chosen from the lowercase os.name: any name containing "win" gets the
        // Windows watcher and any containing "linux" gets the netlink watcher. Anything else
        // throws IllegalStateException and leaves running false. synchronized keeps two callers
        // from creating two watchers.
        if (running.get())
            return;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win"))
        {
            osWatcher = new WindowsWatcher(this);
        }
        else if (os.contains("linux"))
        {
            osWatcher = new LinuxWatcher(this);
        }
        else
        {
            throw new IllegalStateException("Unsupported OS; only Windows & Linux are supported.");
        }
        osWatcher.start();
        running.set(true);
    }

    /** Stop monitoring. */
    public synchronized void stop()
    {
        // Does nothing if the monitor was never started; a later start() builds a fresh watcher
        // instead of reusing this one.
        if (!running.get())
            return;
        osWatcher.stop();
        running.set(false);
    }

    /** Current IPv4 snapshot. */
    public List<InetAddress> getCurrentIPv4List()
    {
        // A copy, so callers may modify it freely, and later refreshes don't change it.
        return new ArrayList<InetAddress>(ipv4List);
    }

    /** All IPv4 addresses began from OSHI native list. */
    public List<InetAddress> getAllIPv4List()
    {
        return new ArrayList<InetAddress>(ipv4List_org);
    }

    /** All network info adn ip address to mapping from OSHI native list. */
    public ConcurrentHashMap<String, NetworkInfo> getCurrentNetworkInfo()
    {
        // Returns the live map rather than a copy; every refresh clears and refills it, so a
        // caller iterating it may see it empty or partly filled.
        return networkInfo;
    }

    /** Number of detected IP change events since start. */
    public long getNetworkChangeSequence()
    {
        return networkChangeSequence.get();
    }

    /** Find the java network interface whose MAC address matches the given OSHI interface. */
    public static NetworkInterface toJavaNetworkInterface(NetworkIF nif)
    {
        try
        {
            Enumeration<NetworkInterface> javaIfs = NetworkInterface.getNetworkInterfaces();
            if (javaIfs == null)
                return null;
            for (NetworkInterface ni : Collections.list(javaIfs))
            {
                byte[] hardwareAddress = ni.getHardwareAddress();
                String macaddr = nif.getMacaddr();
                if (hardwareAddress == null)
                    continue;
                StringBuilder macBuilder = new StringBuilder();
                for (int i = 0; i < hardwareAddress.length; i++)
                {
                    macBuilder.append(String.format("%02X%s", hardwareAddress[i],
                            (i < hardwareAddress.length - 1) ? ":" : ""));
                }
                if (macBuilder.toString().equalsIgnoreCase(macaddr))
                {
                    return ni;
                }
            }
            return null;
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Refreshed the list of the 'up' running ip addresses */
    final void refreshIPv4List(Pointer user, Netioapi.MIB_UNICASTIPADDRESS_ROW row, int delta)
    {
        // The constructor passes -5, the Linux watcher passes -10, and any value other than -5
        // counts as a change event.
        if (delta != -5) // -5 for startup call
        {
            networkChangeSequence.incrementAndGet();
        }

        // Rebuild IP Lists.
        List<Inet4Address> currentList = new ArrayList<Inet4Address>();
        List<Inet4Address> currentList_org = new ArrayList<Inet4Address>();
        HashMap<String, NetworkInfo> currentNetworkInfo = new HashMap<String, NetworkInfo>();
        LOG.debug("Scanning network interfaces...");
        try
        {
            List<String> license_macs = DaemonParameters.getRedundancyWorkingMacList();
            if (license_macs == null)
            {
                license_macs = new ArrayList<>();
            }

            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();
            List<NetworkIF> nics = hal.getNetworkIFs();
            // Returning here skips the update below, so the previous snapshot stays in place even
            // though networkChangeSequence has already been incremented.
            if (nics == null || nics.isEmpty())
            {
                System.err.println("No network interfaces found.");
                return;
            }

            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            boolean isWindows = os.contains("win");
            boolean isLinux = os.contains("linux");
            
            for (NetworkIF nif : hal.getNetworkIFs())
            {
                // Kept interfaces must be operationally up, have a connector present and pass the
                // OS-specific physical check.
                if (nif.getIfOperStatus() != NetworkIF.IfOperStatus.UP)
                    continue;

                if (!nif.isConnectorPresent())
                    continue;
                
                String name = nif.getName();
                boolean isPhysical = true;
                // On an OS that is neither Windows nor Linux, every interface counts as physical.
                if (isWindows)
                {
                    isPhysical = isWindowsPhysicalInterface(name);
                }
                else if (isLinux)
                {
                    isPhysical = isLinuxPhysicalInterface(name);
                }
                if(!isPhysical)
                {
                	continue;
                }

                // An interface OSHI reports but Java can't match by MAC is dropped entirely,
                // together with all its addresses.
                NetworkInterface ni = toJavaNetworkInterface(nif);
                if (ni == null)
                    continue;

                String macaddr_string = "";               
                byte[] macaddr = ni.getHardwareAddress();
                if (macaddr != null && macaddr.length > 0)
                {
                    macaddr_string = bytesToHexString(macaddr, 0, macaddr.length);
                }
                boolean bSkipIP = false;
                // A null or empty allow-list disables filtering. Otherwise the MAC must be listed
                // in lowercase or uppercase hex without separators, e.g. bytes 00 1A 2B 3C 4D 5E
                // must appear as "001a2b3c4d5e" or "001A2B3C4D5E".
                if (license_macs.size() > 0 && !license_macs.contains(macaddr_string)
                        && !license_macs.contains(macaddr_string.toUpperCase(Locale.ROOT)))
                {
                    bSkipIP = true;
                }

                for (InterfaceAddress ifAddr : ni.getInterfaceAddresses())
                {
                    InetAddress unicast = ifAddr.getAddress();
                    {
                        if (unicast.isLoopbackAddress())
                        {
                            continue;
                        }
                    }

                    // Only Inet4Address values enter the lists. IPv6 addresses go straight to the
                    // NetworkInfo step below and are recorded even when bSkipIP is set, because
                    // the skip applies only inside this branch.
                    if (unicast instanceof Inet4Address)
                    {
                        currentList_org.add((Inet4Address) unicast); // add all
                        if (bSkipIP)
                        {
                            LOG.debug("   Filter out an IP address([{}].MAC: {}), because it is not in the allowed MAC address list. ",
                            		unicast.getHostAddress(),
                            		macaddr_string.toUpperCase());
                            continue;
                        }
                        currentList.add((Inet4Address) unicast); // add white IP
                        LOG.debug("   ++An IPV4 address added [{}].MAC: {}", unicast.getHostAddress(),
                                macaddr_string.toUpperCase());
                    }

                    // networkInfo is keyed by address text, so if the same address appears on two
                    // interfaces, the entry put last wins.
                    String address = unicast.getHostAddress();
                    InetAddress broadcast = ifAddr.getBroadcast();
                    short prefix = ifAddr.getNetworkPrefixLength();                    
                    NetworkInfo nInfo = new NetworkInfo();
                    nInfo.setV4(IpAddressUtil.isIpv4(address));
                    nInfo.setUp(ni.isUp());
                    nInfo.setPrefix(prefix);
                    nInfo.setIp(address);
                    if (broadcast != null)
                    {
                        nInfo.setIpCast(broadcast.getHostAddress());
                        nInfo.setAddrCast(broadcast);
                    }
                    nInfo.setAddrIP(unicast);
                    nInfo.setMac(macaddr_string.toUpperCase());
                    currentNetworkInfo.put(address, nInfo);
                }// for (InterfaceAddress ifAddr : ni.getInterfaceAddresses())
            } // for (NetworkIF nif : hal.getNetworkIFs())
        }
        catch (Exception e)
        {
            LOG.warn("Network interface scan failed; keeping the previous snapshot.", e);
            return;
        }

        // Update IP & Network infor Lists (Note: Not atomic, clients should consider that in their logic.)
        ipv4List.clear();
        // This runs only after a scan that completed without an exception; a failed scan returns
        // above and leaves the previous snapshot in place.
        ipv4List_org.clear();
        ipv4List.addAll(currentList);
        ipv4List_org.addAll(currentList_org);
        if (currentList == null || currentList.isEmpty())
        {
            System.err.println(
                    "Network status change detected. IP list refresh triggered. No valid physical IPv4 addresses found.");
        }
        
        // The map is cleared and refilled rather than replaced, because getCurrentNetworkInfo
        // hands out this same instance.
        networkInfo.clear(); // important
        networkInfo.putAll(currentNetworkInfo);

        String hostNew = getIPV4String(currentList);
        if (sIp4Hosts == null || !sIp4Hosts.equals(hostNew))
        {
            sIp4Hosts = hostNew;
            LicenseManager.getInstance().setIpv4List(currentList.toArray(new InetAddress[0]));
            LOG.debug("New IP address list changed.");
        }

    }

    /** Generate a comma-separated string of host addresses. */
    private String getIPV4String(List<Inet4Address> addressList)
    {
        List<String> addrList = new ArrayList<String>();
        try
        {
            InetAddress[] aIps = addressList.toArray(new InetAddress[0]);
            if (aIps != null && aIps.length > 0)
            {
                for (InetAddress ia : aIps)
                {
                    addrList.add(ia.getHostAddress());
                }
            }

            Collections.sort(addrList, new Comparator<String>()
            {
                @Override
                public int compare(String o1, String o2)
                {
                    return o1.compareTo(o2);
                }

            });
            String[] arrStr = new String[addrList.size()];
            addrList.toArray(arrStr);
            String MAC_SEP = ALLIP_SEP;
            String strMacs = StringUtils.join(arrStr, MAC_SEP);
            return strMacs;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Matches prefixes of the lowercased name, so "Docker0" and "tun0" count as virtual, while a
     * name like "eth-tap" that only contains a prefix later does not. A null name is not virtual.
     */
    private static boolean isVirtualName(String name)
    {
        if (name == null)
            return false;
        String n = name.toLowerCase(Locale.ROOT);
        for (String pre : Arrays.asList("veth", "docker", "br-", "virbr", "vmware", "virtualbox", "loopback", "tun", "tap"))
        {
            if (n.startsWith(pre))
                return true;
        }
        return false;
    }

    private static boolean isLinuxPhysicalInterface(String name)
    {
        // 1) /sys/class/net/<name> 是符号链接；真实路径如果在 /sys/devices/virtual/net => 虚拟
        Path sysPath = Paths.get("/sys/class/net", name);
        try
        {
        	if (Files.isSymbolicLink(sysPath))
        	{
        	    // Resolving the link target against /sys/class/net handles relative targets, e.g.
        	    // ../../devices/virtual/net/lo normalizes to /sys/devices/virtual/net/lo and is
        	    // treated as virtual. An entry that isn't a symbolic link skips this test and
        	    // relies on the name check alone.
        	    Path target = Files.readSymbolicLink(sysPath);            
        	    Path resolved = sysPath.getParent().resolve(target).normalize();            
        	    String s = resolved.toString();            
        	    if (s.contains("/devices/virtual/net/"))
        	    	return false; // virtual            
        	}
            // 2) 常见虚拟名前缀过滤
            if (isVirtualName(name))
            	return false; // virtual
            return true; // treat as physical
        }
        catch (IOException ignore)
        {
        }
        // 读取失败就当作物理口
        return true;
    }

    /**
     * Searches the subkeys of netKey for one whose NetCfgInstanceId equals ifName
     * case-insensitively, then tests NCF_PHYSICAL in that key's Characteristics value. For
     * example, 0x84 has bit 0x4 set and counts as physical, while 0x1 does not. Names with no
     * matching key and any registry error also count as physical.
     */
    private static boolean isWindowsPhysicalInterface(String ifName)
    {
        final String netKey = "SYSTEM\\CurrentControlSet\\Control\\Class\\{4d36e972-e325-11ce-bfc1-08002be10318}";
        try
        {
            String[] subKeys = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, netKey);
            String targetKey = null;
            String lowerName = ifName.toLowerCase(Locale.ROOT);
            for (String sk : subKeys)
            {
                String fullKey = netKey + "\\" + sk;
                String netCfgInstanceId = null;
                // Some entries lack NetCfgInstanceId or cannot be read, so check existence and ignore failures
                try
                {
                    if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, fullKey, "NetCfgInstanceId"))
                    {
                        netCfgInstanceId = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, fullKey,
                                "NetCfgInstanceId");
                    }
                }
                catch (Exception ignore)
                {
                }
                if (netCfgInstanceId != null && netCfgInstanceId.equalsIgnoreCase(lowerName))
                {
                    targetKey = fullKey;
                    break;
                }
            }
            if (targetKey == null)
            {
                // 未找到相关注册表项，默认放行
                return true;
            }
            int flags = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, targetKey, "Characteristics");
            return (flags & NCF_PHYSICAL) != 0;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    /** Simple demo main (not auto-run). */
    public static void main(String[] args) throws InterruptedException
    {
        // Using singleton; auto-start already scheduled at class initialization.
        CrossPlatformIpChangeMonitor mgr = CrossPlatformIpChangeMonitor.getInstance();
        // Class initialization ran before main, so the watcher is already scheduled; the loop
        // prints the filtered snapshot every five seconds until the process is killed.
        System.out.println("Monitor auto-started. Press Ctrl+C to exit.");
        while (true)
        {
            Thread.sleep(5000);
            System.out.println("Current IPv4 List: " + mgr.getCurrentIPv4List());
        }
    }

    // =========================
    // Interfaces & small types
    // =========================
    interface OSWatcher {
    	void start();

    	void stop();
    }

    public static class NetworkInfo {
    	public NetworkInfo() {

    	}

    	private boolean v4;
    	private boolean up;
    	/**
    	 * Network prefix length, e.g. 24 for an IPv4 mask of 255.255.255.0.
    	 */
    	private int prefix;
    	private String ip;
    	private String ipCast;
    	private InetAddress addrCast;
    	private InetAddress addrIP;
    	/**
    	 * Uppercase hex without separators, as produced by bytesToHexString and uppercased in
    	 * refreshIPv4List.
    	 */
    	private String mac;

    	public boolean isV4() {
    		return v4;
    	}

    	public void setV4(boolean pv4) {
    		this.v4 = pv4;
    	}

    	public boolean isUp() {
    		return up;
    	}

    	public void setUp(boolean pup) {
    		this.up = pup;
    	}

    	public int getPrefix() {
    		return prefix;
    	}

    	public void setPrefix(int pprefix) {
    		this.prefix = pprefix;
    	}

    	public String getIp() {
    		return ip;
    	}

    	public void setIp(String pip) {
    		this.ip = pip;
    	}

    	public String getIpCast() {
    		return ipCast;
    	}

    	public void setIpCast(String pipCast) {
    		this.ipCast = pipCast;
    	}

    	public InetAddress getAddrCast() {
    		return addrCast;
    	}

    	public void setAddrCast(InetAddress paddrCast) {
    		this.addrCast = paddrCast;
    	}

    	public InetAddress getAddrIP() {
    		return addrIP;
    	}

    	public void setAddrIP(InetAddress paddrIP) {
    		this.addrIP = paddrIP;
    	}

    	public String getMac() {
    		return mac;
    	}

    	public void setMac(String pmac) {
    		this.mac = pmac;
    	}
    }

    //to access Linux: socket()/recv() etc.
    public interface CLib extends Library
    {
        CLib INSTANCE = Native.load(Platform.C_LIBRARY_NAME, CLib.class);

        /* socket() args */
        int AF_NETLINK = 16;
        int SOCK_RAW = 3;
        int NETLINK_ROUTE = 0;

        /* nl_groups bitmask */
        int RTMGRP_LINK = 0x1;          // link state changes
        int RTMGRP_IPV4_IFADDR = 0x10;  // ipv4 address add/del
        int RTMGRP_IPV6_IFADDR = 0x100; // ipv6 address add/del

        int socket(int domain, int type, int protocol);

        /**
         * addrlen must be the native size of the SockAddrNL structure, which LinuxWatcher supplies
         * through size().
         */
        int bind(int sockfd, SockAddrNL addr, int addrlen);

        int recv(int sockfd, byte[] buf, int len, int flags);

        int close(int fd);
    }

    /** Linux struct sockaddr_nl, passed to bind() for the netlink route socket. */
    public static class SockAddrNL extends Structure
    {
        public short nl_family;
        public short nl_pad;
        public int nl_pid;
        public int nl_groups;

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("nl_family", "nl_pad", "nl_pid", "nl_groups");
        }
    }

    // =========================
    // Windows implementation
    // =========================
    static class WindowsWatcher implements OSWatcher
    {
        private final CrossPlatformIpChangeMonitor monitor;
        /** Held in a field so the native callback is not garbage collected while registered. */
        private final Netioapi.UNICAST_IPADDRESS_CHANGE_CALLBACK callback;
        private WinNT.HANDLEByReference handle;

        WindowsWatcher(CrossPlatformIpChangeMonitor monitor)
        {
            this.monitor = monitor;
            this.callback = (context, row, type) -> this.monitor.refreshIPv4List(context, row, type);
        }

        @Override
        public void start()
        {
            handle = new WinNT.HANDLEByReference();
            int rc = Netioapi.INSTANCE.NotifyUnicastIpAddressChange(Netioapi.AF_UNSPEC, callback, null, false, handle);
            if (rc != 0)
            {
                handle = null;
                throw new IllegalStateException("NotifyUnicastIpAddressChange failed: " + rc);
            }
        }

        @Override
        public void stop()
        {
            if (handle != null)
            {
                Netioapi.INSTANCE.CancelMibChangeNotify2(handle.getValue());
                handle = null;
            }
        }
    }

    // =========================
    // Linux implementation
    // =========================
    static class LinuxWatcher implements OSWatcher
    {
        private final CrossPlatformIpChangeMonitor monitor;
        private final AtomicBoolean stopFlag = new AtomicBoolean(false);
        private Thread thread;
        /**
         * Opened by the watcher thread and closed by either that thread or stop(); -1 means no socket
         * is open.
         */
        private volatile int fd = -1;

        LinuxWatcher(CrossPlatformIpChangeMonitor monitor)
        {
            this.monitor = monitor;
        }

        @Override
        public void start()
        {
            thread = new Thread(this::run, "LinuxNetlinkWatcher");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void stop()
        {
            stopFlag.set(true);
            if (fd >= 0)
            {
            	CLib.INSTANCE.close(fd);
                fd = -1;
            }
        }

        private void run()
        {
            fd = CLib.INSTANCE.socket(CLib.AF_NETLINK, CLib.SOCK_RAW, CLib.NETLINK_ROUTE);
            // If socket or bind fails, the thread just ends and no refresh events will ever arrive.
            if (fd < 0)
                return;

            SockAddrNL sa = new SockAddrNL();
            sa.nl_family = (short) CLib.AF_NETLINK;
            sa.nl_pad = 0;
            sa.nl_pid = 0; // kernel will assign
            sa.nl_groups = (CLib.RTMGRP_LINK | CLib.RTMGRP_IPV4_IFADDR | CLib.RTMGRP_IPV6_IFADDR);

            if (CLib.INSTANCE.bind(fd, sa, sa.size()) < 0)
            {
            	CLib.INSTANCE.close(fd);
                fd = -1;
                return;
            }

            byte[] buf = new byte[8192];
            while (!stopFlag.get())
            {
                // A result of zero or less, from an error or a closed socket, loops back into recv
                // unless stopFlag has been set.
                int n = CLib.INSTANCE.recv(fd, buf, buf.length, 0);
                if (n > 0)
                {
                    // For simplicity, dont parse the netlink messages here;
                    // just refresh.
                    monitor.refreshIPv4List(null, null, -10);
                }
                else
                {
                    if (stopFlag.get())
                        break;
                }
            }
            stop();
        }

    }

    public interface Netioapi extends Library
    {
        Netioapi INSTANCE = Native.load("iphlpapi", Netioapi.class);
        int AF_UNSPEC = 0;

        // DWORD NotifyUnicastIpAddressChange(ADDRESS_FAMILY Family,
        // PUNICAST_IPADDRESS_CHANGE_CALLBACK CallerCallback,
        // PVOID CallerContext,
        // BOOLEAN InitialNotification,
        // PHANDLE NotificationHandle);
        int NotifyUnicastIpAddressChange(int family, Netioapi.UNICAST_IPADDRESS_CHANGE_CALLBACK callback, Pointer context, boolean initial,
                WinNT.HANDLEByReference handle);

        int CancelMibChangeNotify2(WinNT.HANDLE handle);

        /**
         * Windows API structure: MIB_UNICASTIPADDRESS_ROW (kept as an opaque byte block)
         */
        class MIB_UNICASTIPADDRESS_ROW extends Structure
        {
            public byte[] dummy = new byte[256];

            @Override
            protected List<String> getFieldOrder()
            {
                return Collections.singletonList("dummy");
            }
        }

        public interface UNICAST_IPADDRESS_CHANGE_CALLBACK extends Callback
        {
            // VOID CALLBACK PUNICAST_IPADDRESS_CHANGE_CALLBACK( PVOID CallerContext, PMIB_UNICASTIPADDRESS_ROW Row, MIB_NOTIFICATION_TYPE NotificationType);
            void invoke(Pointer callerContext, Netioapi.MIB_UNICASTIPADDRESS_ROW row, int notificationType);
        }
    }
}
