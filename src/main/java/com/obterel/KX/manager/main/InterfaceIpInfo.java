/*
 * Holds one interface's GUID, the registry value name its addresses came from, and those
 * addresses; all fields are final.
 */
package com.obterel.KX.manager.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InterfaceIpInfo {
    public final String guid;
    public final String sourceValue;
    public final List<String> ips;

    public InterfaceIpInfo(String guid, String sourceValue, List<String> ips) {
        this.guid = guid;
        this.sourceValue = sourceValue;
        // Copies the list before wrapping it, so later changes to the caller's list do not show
        // here; a null list throws.
        this.ips = Collections.unmodifiableList(new ArrayList<>(ips));
    }

    @Override
    public String toString() {
        return "InterfaceIpInfo{"
                + "guid='" + guid + '\''
                + ", sourceValue='" + sourceValue + '\''
                + ", ips=" + ips
                + '}';
    }
}
