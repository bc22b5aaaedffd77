/*
 * String codes naming device types; the class holds no state and serves only as a namespace for
 * these constants.
 */
package com.obterel.KX.manager.devices;

public class DeviceType {

    public static final String KE_TYPE  = "KE";
    public static final String KX_TYPE  = "KX";
    public static final String MIX_TYPE = "MIX";
    public static final String NA_TYPE  = "NA";
    public static final String APP_TYPE = "APP";
    public static final String WEB_TYPE = "WEB";
}
