/*
 * Holds one entry of a receiver's target access list. RxDevice writes targetId and
 * connectDescription directly through the package-private fields, the getters expose them, and a
 * null description reads as empty.
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;
import util.StringUtil;

public class TargetAccess extends BaseBean
{
    public final static boolean DIRECT_ONLY = true;

    String targetId;
    private short oldAccess;
    private short buttonStatus;
    String connectDescription;

    public String getId() { return targetId; }
    public byte[] getIdBytes() {return StringUtil.toBytes(targetId);}
    public int getZero() { return 0; }
    public short getOldAccess() { return oldAccess; }
    public short getButtonStatus() { return buttonStatus; }
    public String getConnectDescription() { return this.connectDescription == null ? "" : this.connectDescription; }
}
