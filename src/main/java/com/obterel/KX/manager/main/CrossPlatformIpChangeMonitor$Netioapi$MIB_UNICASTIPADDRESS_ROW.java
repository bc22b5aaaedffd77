/*
 * Gives JNA a fixed 256-byte block for the Windows row argument, so the callback can receive it
 * without any of its fields being mapped.
 */
package com.obterel.KX.manager.main;

import com.sun.jna.Structure;

import java.util.Collections;
import java.util.List;

/**
 * Windows API structure: MIB_UNICASTIPADDRESS_ROW (kept as an opaque byte block)
 */
public class CrossPlatformIpChangeMonitor$Netioapi$MIB_UNICASTIPADDRESS_ROW extends Structure
{
    public byte[] dummy = new byte[256];

    @Override
    protected List<String> getFieldOrder()
    {
        return Collections.singletonList("dummy");
    }
}
