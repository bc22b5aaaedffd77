/*
 * Entity that describes the manager itself as a device. The constructor gives BaseEntity a fixed
 * id and name pair and sets a placeholder firmware version. The IPv4 and IPv6 settings are plain
 * fields that stay null, or 0 for the prefix, until a setter fills them.
 */
package com.obterel.KX.manager.webserver;

import com.obterel.KX.manager.devices.BaseEntity;

public class EmbeddedDevice extends BaseEntity {
    private String fwVersion;
    private String ipV4Addr;
    private String ipV4Gateway;
    private String ipV4NetMask;
    private String ipV6Addr;
    private String ipV6Gateway;
    /**
     * Written through setIpV6NetMask and read back through getIpV6Prefix; it holds an int, not a
     * string as the IPv4 mask does.
     */
    private int ipV6Prefix;

    public EmbeddedDevice() {
        super("000000000001", "KEManager", "KEManager");
        this.fwVersion = "0.0.1-SNAPSHOT";
    }

    public String getFwVersion() {
        return this.fwVersion;
    }

    public void setFwVersion(String fwVersion2) {
        this.fwVersion = fwVersion2;
    }

    public String getIpV4Addr() {
        return this.ipV4Addr;
    }

    public void setIpV4Addr(String ipV4Addr2) {
        this.ipV4Addr = ipV4Addr2;
    }

    public String getIpV4NetMask() {
        return this.ipV4NetMask;
    }

    public void setIpV4NetMask(String ipV4NetMask2) {
        this.ipV4NetMask = ipV4NetMask2;
    }

    public String getIpV4Gateway() {
        return this.ipV4Gateway;
    }

    public void setIpV4Gateway(String ipV4Gateway2) {
        this.ipV4Gateway = ipV4Gateway2;
    }

    public String getIpV6Addr() {
        return this.ipV6Addr;
    }

    public void setIpV6Addr(String ipV6Addr2) {
        this.ipV6Addr = ipV6Addr2;
    }

    public int getIpV6Prefix() {
        return this.ipV6Prefix;
    }

    public void setIpV6NetMask(int ipV6Prefix2) {
        this.ipV6Prefix = ipV6Prefix2;
    }

    public String getIpV6Gateway() {
        return this.ipV6Gateway;
    }

    public void setIpV6Gateway(String ipV6Gateway2) {
        this.ipV6Gateway = ipV6Gateway2;
    }
}
