/*
 * Watches Linux link and address changes on a daemon thread. The thread opens a NETLINK_ROUTE
 * socket, joins the link, IPv4-address and IPv6-address groups, and blocks in recv. Any received
 * message, whatever its content, triggers a full rescan through refreshIPv4List, so IPv6 and link
 * events also refresh the IPv4 lists. stop() sets a flag and closes the socket, which lets a
 * blocked recv return so the loop can end.
 */
package com.obterel.KX.manager.main;

import java.util.concurrent.atomic.AtomicBoolean;

// =========================
// Linux implementation
// =========================
class CrossPlatformIpChangeMonitor$LinuxWatcher implements CrossPlatformIpChangeMonitor$OSWatcher
{
    private final CrossPlatformIpChangeMonitor monitor;
    private final AtomicBoolean stopFlag = new AtomicBoolean(false);
    private Thread thread;
    /**
     * Opened by the watcher thread and closed by either that thread or stop(); -1 means no socket
     * is open.
     */
    private int fd = -1;

    CrossPlatformIpChangeMonitor$LinuxWatcher(CrossPlatformIpChangeMonitor monitor)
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
        	CrossPlatformIpChangeMonitor$CLib.INSTANCE.close(fd);
            fd = -1;
        }
    }

    private void run()
    {
        fd = CrossPlatformIpChangeMonitor$CLib.INSTANCE.socket(CrossPlatformIpChangeMonitor$CLib.AF_NETLINK, CrossPlatformIpChangeMonitor$CLib.SOCK_RAW, CrossPlatformIpChangeMonitor$CLib.NETLINK_ROUTE);
        // If socket or bind fails, the thread just ends and no refresh events will ever arrive.
        if (fd < 0)
            return;

        CrossPlatformIpChangeMonitor$SockAddrNL sa = new CrossPlatformIpChangeMonitor$SockAddrNL();
        sa.nl_family = (short) CrossPlatformIpChangeMonitor$CLib.AF_NETLINK;
        sa.nl_pad = 0;
        sa.nl_pid = 0; // kernel will assign
        sa.nl_groups = (CrossPlatformIpChangeMonitor$CLib.RTMGRP_LINK | CrossPlatformIpChangeMonitor$CLib.RTMGRP_IPV4_IFADDR | CrossPlatformIpChangeMonitor$CLib.RTMGRP_IPV6_IFADDR);

        if (CrossPlatformIpChangeMonitor$CLib.INSTANCE.bind(fd, sa, sa.size()) < 0)
        {
        	CrossPlatformIpChangeMonitor$CLib.INSTANCE.close(fd);
            fd = -1;
            return;
        }

        byte[] buf = new byte[8192];
        while (!stopFlag.get())
        {
            // A result of zero or less, from an error or a closed socket, loops back into recv
            // unless stopFlag has been set.
            int n = CrossPlatformIpChangeMonitor$CLib.INSTANCE.recv(fd, buf, buf.length, 0);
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
    }

}
