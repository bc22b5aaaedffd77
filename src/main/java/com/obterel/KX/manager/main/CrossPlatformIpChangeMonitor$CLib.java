/*
 * Binds the C library's socket, bind, recv and close through JNA, together with the address
 * family, socket type, protocol and multicast group bits the Linux watcher needs to open a netlink
 * route socket.
 */
package com.obterel.KX.manager.main;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

//to access Linux: socket()/recv() etc.
public interface CrossPlatformIpChangeMonitor$CLib extends Library
{
    CrossPlatformIpChangeMonitor$CLib INSTANCE = Native.load(Platform.C_LIBRARY_NAME, CrossPlatformIpChangeMonitor$CLib.class);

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
    int bind(int sockfd, CrossPlatformIpChangeMonitor$SockAddrNL addr, int addrlen);

    int recv(int sockfd, byte[] buf, int len, int flags);

    int close(int fd);
}
