/*
 * Command-line tool that prints a description of every network interface the JVM reports. main
 * walks the top-level interfaces and hands each one to describeInterface. That method copies the
 * interface's flags, MTU and hardware address into an InterfaceInfo and adds one AddressInfo per
 * bound address. It then recurses into sub-interfaces, so the returned value is a tree. Each tree
 * is printed with println, so the output is whatever InterfaceInfo's string form produces.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.devices.AddressInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/*
 * List all network interfaces on all platforms, including IPv6 networks
 */
public class NetworkInterfaceLister {
    static final String newline = System.getProperty("line.separator");
    static final String indent  = newline + "  ";

    private static final String IPV4_LABEL = "IPv4";
    private static final String IPV6_LABEL = "IPv6";

    private static InterfaceInfo describeInterface(NetworkInterface iface) throws IOException {
        InterfaceInfo info = new InterfaceInfo();
        
        info.displayName  = iface.getDisplayName();
        info.name         = iface.getName();
        info.mtu          = iface.getMTU();
        info.up           = iface.isUp();
        info.loopback     = iface.isLoopback();
        info.pointToPoint = iface.isPointToPoint();
        info.virtual      = iface.isVirtual();
        info.supportsMulticast = iface.supportsMulticast();

        // getHardwareAddress returns null when the interface has none or it cannot be read, for
        // example on loopback.
        info.hardwareAddress = iface.getHardwareAddress();
        
        /* 至此, 网卡信息已全部得到 */

        info.addresses = new ArrayList<AddressInfo>();
        info.subInterfaces = new ArrayList<InterfaceInfo>();

        for (Enumeration<InetAddress> list = iface.getInetAddresses(); list.hasMoreElements(); ) {
            InetAddress inetAddress = list.nextElement();

            AddressInfo addressInfo = new AddressInfo();
            
            // Other InetAddress subclasses leave family unset.
            if (inetAddress instanceof Inet4Address) {
                addressInfo.family = IPV4_LABEL;
            } else if (inetAddress instanceof Inet6Address) {
                addressInfo.family = IPV6_LABEL;
            }

            addressInfo.hostAddress         = inetAddress.getHostAddress();
            // getHostName and getCanonicalHostName may do reverse DNS lookups, which can slow this
            // loop.
            addressInfo.hostName            = inetAddress.getHostName();
            addressInfo.canonicalHostName   = inetAddress.getCanonicalHostName();
            addressInfo.anyLocal            = inetAddress.isAnyLocalAddress();
            addressInfo.linkLocal           = inetAddress.isLinkLocalAddress();
            addressInfo.siteLocal           = inetAddress.isSiteLocalAddress();
            addressInfo.loopback            = inetAddress.isLoopbackAddress();
            addressInfo.multicast           = inetAddress.isMulticastAddress();
            // Waits up to 5000 ms per address. An IOException here ends describeInterface and,
            // through main, the whole listing.
            addressInfo.reachable           = inetAddress.isReachable(5000);
            
            /* 至此, 网络地址信息已全部得到 */
            
            info.addresses.add(addressInfo);
        }

        // The recursion builds subInterfaces to any depth the platform reports.
        for (Enumeration<NetworkInterface> list = iface.getSubInterfaces(); list.hasMoreElements(); ) {
            NetworkInterface subIface = list.nextElement();
            InterfaceInfo subInfo = describeInterface(subIface);
            info.subInterfaces.add(subInfo);
        }

        return info;
    }

    /**
     * List all network interfaces
     * @param args This is ignored
     * @throws IOException 
     */
    public static void main(String[] args) throws IOException {
        // Sub-interfaces are not listed here; they are reached through the recursion in
        // describeInterface.
        for (Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
                list.hasMoreElements();) {
        	
            NetworkInterface iface = list.nextElement();
            
            System.out.println(describeInterface(iface));
        }
    }
}
