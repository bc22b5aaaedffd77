/*
 * Declares the JNA callback that NotifyUnicastIpAddressChange invokes for each unicast address
 * change, passing the caller context, the affected row and the notification type.
 */
package com.obterel.KX.manager.main;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface CrossPlatformIpChangeMonitor$Netioapi$UNICAST_IPADDRESS_CHANGE_CALLBACK extends Callback
{
    // VOID CALLBACK PUNICAST_IPADDRESS_CHANGE_CALLBACK( PVOID CallerContext, PMIB_UNICASTIPADDRESS_ROW Row, MIB_NOTIFICATION_TYPE NotificationType);
    void invoke(Pointer callerContext, CrossPlatformIpChangeMonitor$Netioapi$MIB_UNICASTIPADDRESS_ROW row, int notificationType);
}
