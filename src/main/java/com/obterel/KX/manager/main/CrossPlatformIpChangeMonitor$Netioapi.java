/*
 * Loads iphlpapi through JNA to register and cancel unicast IP address change notifications.
 * NotifyUnicastIpAddressChange fills the handle that CancelMibChangeNotify2 later needs, and
 * AF_UNSPEC requests both IPv4 and IPv6 changes.
 */
package com.obterel.KX.manager.main;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;

public interface CrossPlatformIpChangeMonitor$Netioapi extends Library
{
    CrossPlatformIpChangeMonitor$Netioapi INSTANCE = Native.load("iphlpapi", CrossPlatformIpChangeMonitor$Netioapi.class);
    int AF_UNSPEC = 0;

    // DWORD NotifyUnicastIpAddressChange(ADDRESS_FAMILY Family,
    // PUNICAST_IPADDRESS_CHANGE_CALLBACK CallerCallback,
    // PVOID CallerContext,
    // BOOLEAN InitialNotification,
    // PHANDLE NotificationHandle);
    int NotifyUnicastIpAddressChange(int family, CrossPlatformIpChangeMonitor$Netioapi$UNICAST_IPADDRESS_CHANGE_CALLBACK callback, Pointer context, boolean initial,
            WinNT.HANDLEByReference handle);

    int CancelMibChangeNotify2(WinNT.HANDLE handle);
}
