/*
 * Holds the configuration of one device entry: its type, permission byte, address and ports,
 * connection type, option text, credentials, link id and location, plus runtime power bits, stream
 * selection and connection status. Static helpers mint ids whose three-character prefix marks the
 * device type, check those prefixes, and convert between base and link forms. Entries are filled
 * by the constructor, by key/value updates or by copyFrom, and copied with duplicate or clone.
 * Derived getters pack flags into bytes and shorts, resolve the address to raw bytes, and read
 * video size from opt, which for connection type 3 holds a JSON map.
 */
package app.vm;

import encoding.BeanFactory;
import encoding.StringUtils2;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.ConnStatus;
import com.obterel.KX.manager.devices.IdentifiedEntity;
import com.obterel.KX.manager.devices.Streams;
import com.obterel.KX.manager.security.Perm;

import app.manager.facade.QueryParams;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

public class DeviceConfig extends BaseEntity implements IdentifiedEntity {
    /**
     * Id prefixes: generateId uses F00, F02 and F04 for the three device types, and F03 marks the
     * link ids built by toLinkId.
     */
    public static final String ID_PREFIX_F00 = "F00";
    public static final String ID_PREFIX_F02 = "F02";
    public static final String ID_PREFIX_F03 = "F03";
    public static final String ID_PREFIX_F04 = "F04";
    public static final int TYPE_PERM = 1;
    public static final int TYPE_LINK = 3;
    public static final int TYPE_AUTH = 4;

    public static final int CON_TYPE_2 = 2;
    public static final int CON_TYPE_3 = 3;
    public static final int CON_TYPE_4 = 4;
    public static final int CON_TYPE_5 = 5;
    public static final int CON_TYPE_6 = 6;
    public static final int CON_TYPE_7 = 7;
    public static final int CON_TYPE_8 = 8;
    public static final int CON_TYPE_9 = 9;
    public static final int CON_TYPE_10 = 10;

    /**
     * Starts at a random value, so ids minted in separate runs within the same millisecond are
     * unlikely to repeat; each generateId call increments it, wrapping on int overflow.
     */
    private static int idSequence = new Random().nextInt();

    private int deviceType = TYPE_PERM;
    private byte perm = 2;
    private String ip = "";
    private int port;
    private int port2;
    private int conType = 2;
    private String opt = "";
    private String authUser = "";
    private String authPsw = "";
    private String linkTxId = "";
    private int locId;
    private int status = 0;
    private byte activePerm;

    /**
     * Raw streams byte, only decoded through Streams in getAltStreams and getAltDesc.
     */
    protected byte streams = 0x3;
    /**
     * Expected in 0..3; getAltStreams treats any other value as 0.
     */
    protected byte video1Select = 0;

    protected ConnStatus connStatus = new ConnStatus();
    private boolean favorite = false;
    /**
     * Empty means getTxName falls back to the entity name.
     */
    private String txName = "";

    private String modelName = "";
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String value) {
        this.modelName = value;
    }

    public DeviceConfig() {
    }

    public DeviceConfig(String id, String name, String description,
                        int deviceType, byte perm, String ip, int port,
                        int port2, int conType,
                        String opt, String authUser, String authPsw, int locId, String model) {
        super(id, name, description);

        this.deviceType = deviceType;
        this.perm = perm;
        this.ip = ip;
        this.port = port;
        this.port2 = port2;
        this.conType = conType;
        this.opt = opt;
        this.authUser = authUser;
        this.authPsw = authPsw;
        this.locId = locId;
        this.modelName = model;
    }

    /**
     * Builds a type prefix followed by 13 hex digits. The shift moves the low 32 bits of the
     * millisecond clock into the upper half of the long, and the sequence is added below it.
     * "%013X" zero-pads short values to 13 digits, and longer hex forms are cut to their last 13,
     * so the result keeps the sequence plus roughly the low 20 bits of the clock. Only TYPE_PERM,
     * TYPE_LINK and TYPE_AUTH map to a prefix; any other type is logged and yields an empty
     * string.
     */
    public static String generateId(int type) {
        // time in the high bits, running sequence in the low bits; keep the last 13 hex digits
        long nid = (new Date().getTime() << 32) + (idSequence++);
        String hex = String.format("%013X", nid);

        if (hex.length() > 13) {
            hex = hex.substring(hex.length() - 13);
        }

        if (type == TYPE_PERM) {
            return ID_PREFIX_F00 + hex;
        } else if (type == TYPE_LINK) {
            return ID_PREFIX_F02 + hex;
        } else if (type == TYPE_AUTH) {
            return ID_PREFIX_F04 + hex;
        } else {
            System.err.println(" !!! error type to generate VMCN id :" + type);
        }

        return "";
    }

    public int getStatus() {
        return this.status;
    }

    // bit 0x40 of the status holds the power state
    @JsonIgnore
    public boolean isPowerOn() {
        return (getStatus() & 0x40) != 0;
    }

    @JsonIgnore
    public void setPowerStatus(int newValue) {
        // Only 1 sets the power bit and any other value clears it; the other status bits are left
        // as they are.
        if (newValue == 1) {
            this.status |= 0x40;
        } else {
            this.status &= ~0x40;
        }
    }

    public int getType() {
        return deviceType;
    }

    public void setType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public byte getPerm() {
        return perm;
    }

    public void setPerm(byte perm) {
        this.perm = perm;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort2() {
        return port2;
    }

    public void setPort2(int port2) {
        this.port2 = port2;
    }

    public int getConType() {
        return conType;
    }

    @JsonIgnore
    public byte getByteConType() {
        // The narrowing cast keeps the low 8 bits, so the defined connection types 2 through 10
        // come through unchanged.
        return (byte) conType;
    }

    public void setConType(int conType) {
        this.conType = conType;
    }

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public String getAuthUser() {
        return authUser;
    }

    public void setAuthUser(String authUser) {
        // Surrounding whitespace is trimmed before storing, unlike the other setters, which store
        // values as given.
        this.authUser = authUser.trim();
    }

    public String getAuthPsw() {
        return authPsw;
    }

    public void setAuthPsw(String authPsw) {
        this.authPsw = authPsw;
    }

    public String getLinkTxId() {
        return linkTxId;
    }

    public void setLinkTxId(String linkTxId) {
        this.linkTxId = linkTxId;
    }

    @JsonIgnore
    public void setTxName(String txName) {
        this.txName = txName;
    }

    public int getLocID() {
        return this.locId;
    }

    public void setLocID(int value) {
        this.locId = value;
    }

    /**
     * Copies every field, including status, activePerm, stream selection and favorite; the copy
     * gets a new ConnStatus built from this one rather than sharing it.
     */
    public DeviceConfig duplicate() {
        DeviceConfig copy = new DeviceConfig();

        copy.setId(this.getId());
        copy.setDescription(getDescription());
        copy.setName(this.getName());

        copy.deviceType = deviceType;
        copy.perm = perm;
        copy.ip = ip;
        copy.port = port;
        copy.port2 = port2;
        copy.conType = conType;
        copy.opt = opt;
        copy.authUser = authUser;
        copy.authPsw = authPsw;
        copy.linkTxId = linkTxId;
        copy.locId = locId;
        copy.status = status;
        copy.activePerm = activePerm;
        copy.streams = streams;
        copy.video1Select = video1Select;

        copy.connStatus = new ConnStatus(connStatus);
        copy.favorite = favorite;
        copy.txName = txName;
        copy.modelName = modelName;

        return copy;
    }

    /**
     * Always takes name, description, location, ip and port, then only the fields of this object's
     * own device type, not the other's. For example, a TYPE_LINK entry takes port2, the link id
     * and credentials, but keeps its perm, conType and opt. Runtime state such as status, streams,
     * favorite and connection status is never copied.
     */
    public void copyFrom(DeviceConfig other) {
        setName(other.getName());
        setDescription(other.getDescription());

        setLocID(other.getLocID());
        setIp(other.getIp());
        setPort(other.getPort());

        if (this.deviceType == TYPE_PERM) {
            setPerm(other.getPerm());
            setConType(other.getConType());
            setOpt(other.getOpt());
        } else if (this.deviceType == TYPE_LINK) {
            setPort2(other.getPort2());
            setLinkTxId(other.getLinkTxId());
            setAuthUser(other.getAuthUser());
            setAuthPsw(other.getAuthPsw());
        } else if (this.deviceType == TYPE_AUTH) {
            setOpt(other.getOpt());
            setAuthUser(other.getAuthUser());
            setAuthPsw(other.getAuthPsw());
        }
    }

    /**
     * Keys match case-insensitively. Numeric values are parsed first, and a parse failure leaves
     * the old value in place: a perm of "200" is outside the byte range, so perm stays as it was.
     * Unknown keys are only logged to standard error.
     */
    public void setDatabyKeyPair(QueryParams changeData) {
        Set<Map.Entry<String, String>> entrySet = changeData.entrySet();
        Iterator<Map.Entry<String, String>> iter = entrySet.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();

                if (key.equalsIgnoreCase("name")) {
                    this.setName(value);

                } else if (key.equalsIgnoreCase("description")) {
                    this.setDescription(value);

                } else if (key.equalsIgnoreCase("perm")) {
                    try {
                        this.setPerm(Byte.parseByte(value));
                    } catch (Exception e) { }

                } else if (key.equalsIgnoreCase("ip")) {
                    this.setIp(value);

                } else if (key.equalsIgnoreCase("port")) {
                    try {
                        this.setPort(Integer.parseInt(value));
                    } catch (Exception e) { }

                } else if (key.equalsIgnoreCase("conType")) {
                    try {
                        this.setConType(Integer.parseInt(value));
                    } catch (Exception e) {}

                } else if (key.equalsIgnoreCase("locID")) {
                    try {
                        this.setLocID(Integer.parseInt(value));
                    } catch (Exception e) {}

                } else if (key.equalsIgnoreCase("authUser")) {
                    this.setAuthUser(value);

                } else if (key.equalsIgnoreCase("authPsw")) {
                    this.setAuthPsw(value);

                } else {
                    System.err.println("  Non supported pair: " + key + " - " + value);
                }
            }
        }

    @JsonIgnore
    public byte getActivePerm() {
        return activePerm;
    }

    public void setActivePerm(byte ap) {
        activePerm = ap;
    }

    /**
     * Uses the stored perm byte, not activePerm.
     */
    public Perm buildPermission(byte type) {
        Perm p = new Perm(type);
        p.setPerm(this.getPerm());
        return p;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Streams

    @JsonIgnore
    public byte getAltStreams() {
        // Works on a Streams object built from the stored byte, so the stored streams value is not
        // changed.
        Streams myStreams = new Streams(getStreams());
        byte sel = this.getVideo1Select();

        // An out-of-range selection such as 5 or -1 falls back to 0, which leaves the video flags
        // as stored.
        if (sel < 0 || sel > 3) {
            sel = 0;
        }

        // Selection 1 disables video 2; selection 2 disables video 2 and sets the cross-video
        // flag; selection 3 only sets the cross-video flag.
        switch (sel) {
            case 1:
                myStreams.setVideo2EnFlag(false);
                break;

            case 2:
                myStreams.setVideo2EnFlag(false);
                myStreams.setCrossVideoFlag(true);
                break;

            case 3:
                myStreams.setCrossVideoFlag(true);
                break;

            default:
                break;
        }

        // Set for every selection, including 0.
        myStreams.setSingleVideoFlag(true);

        return myStreams.getStreams();
    }

    @JsonIgnore
    private byte getStreams() {
        return this.streams;
    }

    public void setStreams(byte streams) {
        this.streams = streams;
    }

    @JsonIgnore
    public byte getVideo1Select() {
        return video1Select;
    }

    public void setVideo1Select(byte select) {
        this.video1Select = select;
    }

    @JsonIgnore
    public short getTypeNStatus() {
        // ORs the connection status short form with flags in the top bits: 0x8000 when the type is
        // bound, 0x4000 for a multi-view target, which is always set because isMultiViewTarget
        // returns true, and 0x2000 for a favorite. With 0x8000 set, the resulting short is
        // negative.
        return (short) (getConnStatus().toShortForm()
                | (isBound() ? 0x8000 : 0) | (isMultiViewTarget() ? 0x4000
                : 0) | (isFavorite() ? 0x2000 : 0));
    }

    @JsonIgnore
    public String getAltDesc() {
        // Gives "[" plus the streams string plus "]", followed directly by the description.
        String prefix = "[" + (new Streams(getStreams())).getStreamsStr()
                + "]";
        return prefix + getDescription();
    }

    // /////////////////////////////////////////////////////////////////////////////
    // ConnStatus

    @JsonIgnore
    public ConnStatus getConnStatus() {
        return connStatus;
    }

    @JsonIgnore
    public boolean isBound() {
        // True only for the three types that generateId can mint ids for.
        return (this.deviceType == DeviceConfig.TYPE_PERM
                || this.deviceType == DeviceConfig.TYPE_LINK || this.deviceType == DeviceConfig.TYPE_AUTH);
    }

    @JsonIgnore
    public boolean isMultiViewTarget() {
        return true;
    }

    @JsonIgnore
    public boolean isFavorite() {
        return favorite;
    }

    @JsonIgnore
    public void setFavorite(boolean fav) {
        favorite = fav;
    }

    @JsonIgnore
    public byte[] getIpAddrBytes() {
        byte[] bytes = null;

        // Connection types 6, 7 and 8 resolve no address and return null.
        if (this.conType == CON_TYPE_6 || this.conType == CON_TYPE_7
                || this.conType == CON_TYPE_8) {
            return null;
        } else {
            try {
                // A literal address is parsed directly, while a host name needs a lookup; the
                // result is 4 bytes for IPv4 or 16 for IPv6, and an unresolvable name is logged
                // and gives null.
                InetAddress ia = InetAddress.getByName(this.ip);
                bytes = ia.getAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    @JsonIgnore
    public int getVideoWidth() {
        int width = 1920;

        try {
            // Only connection type 3 carries a JSON size map in opt; every other type returns
            // 1920.
            if (this.conType != 3) {
                return width;
            }

            // A missing key or a null map falls through to the default, and any exception, such as
            // a non-numeric VideoWidth, is logged and also yields 1920.
            HashMap<String, String> map = BeanFactory.readJson(
                    new WidthTypeRef(this), this.opt);
            if (map != null && map.containsKey("VideoWidth")) {
                String temp = map.get("VideoWidth");
                return Integer.parseInt(temp);
            }
        } catch (Exception e) {
            System.err.println("  this VMCN Name :" + getName());
            e.printStackTrace();
        }

        return width;
    }

    @JsonIgnore
    public int getVideoHeight() {
        int height = 1080;
        try {
            // Same rule as getVideoWidth: only connection type 3 reads VideoHeight from opt, and
            // everything else gets 1080.
            if (this.conType != 3) {
                return height;
            }

            HashMap<String, String> map = BeanFactory.readJson(
                    new HeightTypeRef(this), this.opt);

            if (map != null && map.containsKey("VideoHeight")) {
                String temp = map.get("VideoHeight");
                return Integer.parseInt(temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return height;
    }

    @JsonIgnore
    public byte[] getAssTxidBytes() {
        // With no linked id, returns 8 zero bytes rather than converting an empty string.
        if (linkTxId.length() == 0) {
            return new byte[8];
        }

        return StringUtils2.toBytes(linkTxId);
    }

    @JsonIgnore
    public static boolean isValidId(String id) {
        // Checks only the three-character prefix; F03 passes even though generateId never produces
        // it, because toLinkId does.
        if (id == null)
            return false;

        if (id.startsWith(DeviceConfig.ID_PREFIX_F00)
                || id.startsWith(DeviceConfig.ID_PREFIX_F02)
                || id.startsWith(DeviceConfig.ID_PREFIX_F03)
                || id.startsWith(DeviceConfig.ID_PREFIX_F04)) {
            return true;
        }

        return false;
    }

    @JsonIgnore
    public static boolean isLinkId(String id) {
        if (id == null) {
            return false;
        }

        if (id.startsWith(ID_PREFIX_F03)) {
            return true;
        }

        return false;
    }

    @JsonIgnore
    public static String toLinkId(String id) {
        // Keeps the first 13 characters, prefix included, and prepends F03. For a 16-character id
        // "F00" + h, the result is "F03F00" + the first 10 digits of h. The id must have at least
        // 13 characters, or substring throws.
        return ID_PREFIX_F03 + id.substring(0, 13);
    }

    @JsonIgnore
    public static String toBaseId(String id) {
        // Drops the three-character prefix and appends "000", so a 16-character id becomes its
        // last 13 characters plus three zeros.
        return id.substring(3) + "000";
    }

    @JsonIgnore
    public String getTxName() {
        if (txName.length() == 0) {
            return getName();
        }

        return txName;
    }

    @JsonIgnore
    public String getOpt4Dev1() {
        return "";
    }

    @JsonIgnore
    public String getOpt4Dev2() {
        // For the connection types that getIpAddrBytes skips, the ip text is handed back as an
        // option string instead; all other types get an empty string.
        if (this.conType == DeviceConfig.CON_TYPE_6
                || this.conType == DeviceConfig.CON_TYPE_7
                || this.conType == DeviceConfig.CON_TYPE_8) {
            return this.ip;
        }

        return "";
    }

    @Override
    public Object clone() {
        // Delegates to duplicate, so the clone gets its own ConnStatus.
        return this.duplicate();
    }


}
