/*
 * Data holder extending DeviceConfig with this server's port, mode and status and with the peer's
 * and primary's ids and addresses.
 */
package redundancy;

import com.obterel.KX.manager.devices.DeviceConfig;

public class SyncPeerInfo extends DeviceConfig {
    public static final short OPTION_AUTOSWITCHBACK = 1;
    public static final String ALLIP_SEP = ",";
    public short port;
    public byte mode;
    public byte status;
    public byte[] peerId;
    public byte[] peerIpAddr;
    public short peerPort;
    /**
     * primaryId is preallocated at 8 bytes and groupId starts non-null; the other arrays stay null
     * until they are assigned.
     */
    public byte[] primaryId = new byte[8];
    public byte[] primaryIpAddr;
    public String groupId = "";
}
