/*
 * Holds one captured message and renders it as a log line or as JSON. A message is either a framed
 * tcp or udp packet with a direction and endpoints, or a synthetic event that carries an attribute
 * map. The payload's first two bytes are the big-endian command. decodePayload picks a field list
 * from the decoder map and walks the payload with decodeField, which recurses for arrays and
 * nested objects. If nothing decodes, output falls back to the attribute map (command 0) or a raw
 * byte dump. toString and toJson decode afresh on every call, so setDecoder must come first for
 * named fields to appear.
 */
package app.net;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.Arrays;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import com.obterel.KX.manager.main.ServerMain;

import encoding.StringUtils2;

public class Message {
    /**
     * Despite its name, this holds the source IP: the remote address for inbound traffic and the
     * local address otherwise, with slashes removed.
     */
    String connectionKey;
    String dstIp;
    Integer srcPort;
    Integer dstPort;
    String direction;
    String transport;
    byte[] payload;
    long timestamp;
    Map<String, String> attributes;
    /**
     * Maps a command key to its ordered field definitions. Each definition has "type", "width", an
     * optional "name" and, for types A and O, an "arrayItem" list of child definitions. When this
     * is null, decodePayload goes straight to its fallback output.
     */
    Map<String, ArrayList<Map<String, Object>>> decoder = null;
    String className = "";
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * For inbound traffic the remote side is the source; for any other direction string the local
     * side is. The two zero payload bytes give command 0, so decodePayload reports the title
     * attribute instead of fields.
     */
    public Message(String direction, String localIP, Integer localPort, String remoteIP, Integer remotePort, String title) {
        this.direction = direction;
        this.connectionKey = this.direction.equals("inbound") ? remoteIP : localIP;
        this.dstIp = this.direction.equals("inbound") ? localIP : remoteIP;
        this.srcPort = this.direction.equals("inbound") ? remotePort : localPort;
        this.dstPort = this.direction.equals("inbound") ? localPort : remotePort;
        this.transport = "tcp";
        this.connectionKey = this.connectionKey.replaceAll("/", "");
        this.dstIp = this.dstIp.replaceAll("/", "");

        this.attributes = new HashMap<>();
        this.attributes.put("title", title);

        this.payload = new byte[2]; this.payload[0] = 0;  this.payload[1] = 0;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Builds an event message with no ports, whose source and destination are both the given key.
     * Extra arguments after the title are read as alternating keys and values.
     */
    public Message(String connectionKey, String title, String... attributes) {
        this.direction = "event";
        this.connectionKey = connectionKey;
        this.dstIp = connectionKey;
        this.srcPort = 0;
        this.dstPort = 0;
        this.transport = "event";
        this.connectionKey = this.connectionKey.replaceAll("/", "");
        this.dstIp = this.dstIp.replaceAll("/", "");

        this.attributes = new HashMap<>();
        this.attributes.put("title", title);

        Map<String, String> attrMap = new HashMap<>();
        // attributes are given as key/value pairs
        if (attributes.length > 0) {
            // The i++ inside put consumes the key and the loop's own i++ steps past the value, so
            // ("a","1","b","2") stores a=1 and b=2. An unpaired last argument is dropped because i
            // stops before length-1. A key named "title" overwrites the title.
            for (int i = 0; i < attributes.length - 1; i++) {
                this.attributes.put(attributes[i++], attributes[i]);
            }
        }
        // Zero command bytes make decodePayload list the attributes rather than fields.
        this.payload = new byte[2]; this.payload[0] = 0;  this.payload[1] = 0;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Uses the same direction rule as the tcp constructor, with the remote address and port taken
     * from the datagram.
     */
    public Message(String direction, String localIP, Integer localPort, DatagramPacket packet) {
        this.direction = direction;
        this.connectionKey = this.direction.equals("inbound") ? packet.getAddress().toString() : localIP;
        this.dstIp = this.direction.equals("inbound") ? localIP : packet.getAddress().toString();
        this.srcPort = this.direction.equals("inbound") ? packet.getPort() : localPort;
        this.dstPort = this.direction.equals("inbound") ? localPort : packet.getPort();
        this.transport = "udp";
        this.connectionKey = this.connectionKey.replaceAll("/", "");
        this.dstIp = this.dstIp.replaceAll("/", "");

        // ignore the 16-byte packet header
        if (packet.getLength() > 16) {
            this.payload = new byte[packet.getLength() - 16];
            // The copy starts from the packet's offset, so a datagram held in a larger receive
            // buffer is read from its own start.
            System.arraycopy(packet.getData(), packet.getOffset() + 16, this.payload,0, this.payload.length);
        } else
            this.payload = new byte[0];
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The payload is the Packet's data bytes only, without its header.
     */
    public Message(String direction, String localIP, Integer localPort, String remoteIP, Integer remotePort, Packet packet) {
        this.direction = direction;
        this.connectionKey = this.direction.equals("inbound") ? remoteIP : localIP;
        this.dstIp = this.direction.equals("inbound") ? localIP : remoteIP;
        this.srcPort = this.direction.equals("inbound") ? remotePort : localPort;
        this.dstPort = this.direction.equals("inbound") ? localPort : remotePort;
        this.transport = "tcp";
        this.connectionKey = this.connectionKey.replaceAll("/", "");
        this.dstIp = this.dstIp.replaceAll("/", "");

        byte[] packetData = packet.getData();
        // Copies at most the header's length field and never past the data array. A null data
        // array or a negative length gives an empty payload; length 6 with a 10-byte array copies
        // 6 bytes.
        int copyLength = Math.max(0, Math.min(packet.getLength(), packetData == null ? 0 : packetData.length));
        this.payload = new byte[copyLength];
        if (copyLength > 0)
            System.arraycopy(packetData,0, this.payload, 0, this.payload.length);
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * With omitRemotePort the remote port is left off. When this node is master or standalone and
     * the transport is not tcp, the key is only transport, local IP and local port, whatever
     * omitRemotePort says.
     */
    public String connectionKey(boolean omitRemotePort) {
        // builds "<transport>_<localIP>_<localPort>_<remoteIP>[_<remotePort>]"
        if (!ServerMain.getSelfManager().isMaster() && !ServerMain.getSelfManager().isStandalone() || this.transport.equals("tcp"))
            if (this.direction.equals("inbound"))
                if (omitRemotePort)
                    return this.transport + "_" + this.dstIp + "_" + this.dstPort + "_" + this.connectionKey;
                else
                    return this.transport + "_" + this.dstIp + "_" + this.dstPort + "_" + this.connectionKey + "_" + this.srcPort;
            else
            if (omitRemotePort)
                return this.transport + "_" + this.connectionKey + "_" + this.srcPort + "_" + this.dstIp;
            else
                return this.transport + "_" + this.connectionKey + "_" + this.srcPort + "_" + this.dstIp + "_" + this.dstPort;
        else
            if (this.direction.equals("inbound"))
                return this.transport + "_" + this.dstIp + "_" + this.dstPort;
            else
                return this.transport + "_" + this.connectionKey + "_" + this.srcPort;
    }

    private Object decodeField(int cmd, ByteBuffer payload, Map<String, Object> def) {
        try {
            String type = def.get("type").toString();
            int width = (Integer) def.get("width");
            // Stores the declared width back into the definition map itself, under "realWidth".
            def.put("realWidth", width);
            String name = "";
            if (def.get("name") != null) name = def.get("name").toString();
            // This tag appears only in error text, e.g. "I2<rc>".
            String fnm = type + width + "<" + name + ">";

            // D reads exactly width raw bytes, formatted by StringUtils2.
            if (type.equals("D")) {
                if (payload.remaining() < width)
                    throw new Exception("Incomplete message, tag:" + fnm);
                byte[] fBytes = new byte[width];
                payload.get(fBytes);
                return StringUtils2.formatBytes(fBytes, 0, false);
            }
            if (type.equals("I")  /* Integer type*/ || type.equals("R")) {
                if (payload.remaining() < width)
                    throw new Exception("Incomplete message, tag:" + fnm);
                // Widths 2, 4 and 8 read a signed big-endian short, int or long. Any other width
                // throws before consuming bytes, and the field becomes "".
                if (width == 2)
                    return payload.getShort();
                if (width == 4)
                    return payload.getInt();
                if (width == 8)
                    return payload.getLong();
                throw new Exception("Data length following 'V' must be 2 or 4, tag:" + fnm);
            }
            // V reads a signed length prefix of width bytes, then that many bytes. A zero or
            // negative prefix yields "" after consuming only the prefix.
            if (type.equals("V") /* variable-length string */) {
                if (payload.remaining() < width)
                    throw new Exception("Incomplete message, tag:" + fnm);
                int dataLen;
                if (width == 2)
                    dataLen = payload.getShort();
                else if (width == 4)
                    dataLen = payload.getInt();
                else throw new Exception("Data length following 'V' must be 2 or 4, tag:" + fnm);
                if (dataLen > 0) {
                    if (payload.remaining() < dataLen)
                        throw new Exception("Incomplete message, tag:" + fnm);
                    byte[] fBytes = new byte[dataLen];
                    payload.get(fBytes);
                    return StringUtils2.formatBytes(fBytes, 64, false);
                }
                return "";
            }
            if (type.equals("B") /* variable-length blob */) {
                int dataLen = 0;
                int w2 = width;
                // With width 0, a 2-byte value first selects the prefix size. For bytes 00 02 00
                // 03 followed by three data bytes, this reads a 2-byte prefix of 3.
                if (w2 == 0) /* length-delimited */ {
                    if (payload.remaining() < 2)
                        throw new Exception("Incomplete message, tag:" + fnm);
                    w2 = (int)payload.getShort();
                }
                // A prefix size other than 2 or 4 leaves dataLen at 0 and returns an empty blob
                // without consuming more.
                if (w2 == 2)
                    dataLen = (int)payload.getShort();
                else if (w2 == 4)
                    dataLen = payload.getInt();

                if (payload.remaining() < dataLen)
                    throw new Exception("Incomplete message, tag:" + fnm);
                byte[] fBytes = new byte[dataLen];
                payload.get(fBytes);
                return StringUtils2.formatBytes(fBytes, 0, false);
            }

            if (type.equals("X") /* ignored field */) {
                if (payload.remaining() < width)
                    throw new Exception("Incomplete message, tag:" + fnm);
                // X skips width bytes and yields "".
                payload.position(payload.position() + width);
                return "";
            }

            // S is a fixed field of strLen bytes, or of a 2-byte length when width is 0. The text
            // ends at the first zero byte, but the position always advances by the full strLen.
            // With width 8 over 61 62 00 ..., this gives "ab" and moves 8 bytes.
            if (type.equals("S") /* null-terminated string */) {
                int strLen = width;
                if (strLen == 0) /* length-delimited */ {
                    if (payload.remaining() < 2)
                        throw new Exception("Incomplete message, tag:" + fnm);
                    strLen = payload.getShort();
                }
                if (payload.remaining() < strLen)
                    throw new Exception("Incomplete message, tag:" + fnm);
                String s1 = null;
                // Indexes the backing array with the buffer's position directly. This holds
                // because decodePayload wraps its copy from offset 0.
                byte[] bs = payload.array();
                int i = 0;
                int firstBytePos = payload.position();
                for (i = 0; i < strLen; i++)
                    if (bs[firstBytePos + i] == 0) break;
                byte[] bs2 = Arrays.copyOfRange(bs, firstBytePos, firstBytePos + i);
                s1 = new String(bs2, StandardCharsets.UTF_8);
                payload.position(payload.position() + strLen);
                // The text is decoded as UTF-8, then leading and trailing whitespace is trimmed.
                return s1.trim();
            }

            // A produces colCount rows, fixed by width or read as a 2-byte count, and each row
            // decodes every arrayItem definition in order.
            if (type.equals("A") /* field-array */) {
                int colCount = width;
                if (colCount == 0) /* 2-byte length-delimited */ {
                    if (payload.remaining() < 2)
                        throw new Exception("Incomplete message, tag:" + fnm);
                    colCount = payload.getShort();
                }
                ArrayList<Map<String, Object>> elemDefs;
                ArrayList<Object> rows = new ArrayList<Object>();
                elemDefs = (ArrayList<Map<String, Object>>)def.get("arrayItem");
                if (elemDefs == null)
                    throw new Exception("No array definition, tag:" + fnm);
                for (int ii = 0; ii < colCount; ii++) {
                    // Keys follow "name(TypeWidth)", e.g. "port(I2)". A missing name gives "(I2)",
                    // and a repeated name with the same type and width overwrites the earlier
                    // value in the row.
                    ObjectNode row = JsonNodeFactory.instance.objectNode();
                    for (Map<String, Object> elemDef : elemDefs) {
                        String elemName = (String) elemDef.get("name");
                        String t1 = elemDef.get("type").toString();
                        int w1 = (Integer)elemDef.get("width");
                        try {
                            // The recursion shares the buffer, so each child field starts where
                            // the previous one ended.
                            Object tmp = decodeField(cmd, payload, elemDef);
                            if (tmp instanceof String)
                                row.put(String.format("%s(%s%d)",
                                        (elemName == null) ? "" : elemName, t1, w1),
                                        tmp.toString());
                            else
                                row.putPOJO(String.format("%s(%s%d)",
                                        (elemName == null) ? "" : elemName, t1, w1),
                                        tmp);
                        } catch (Exception ex) {
                            throw ex;
                        }
                    }
                    rows.add(row);
                }
                ObjectMapper mapper = new ObjectMapper();
                String s1 = mapper.writeValueAsString(rows);
                // Returns the row list itself, which decodePayload stores with putPOJO.
                return rows;
            }

            // O builds a single object from arrayItem, with no count prefix.
            if (type.equals("O") /* field with fixed child nodes */) {
                ArrayList<Map<String, Object>> elemDefs;
                elemDefs = (ArrayList<Map<String, Object>>)def.get("arrayItem");
                if (elemDefs == null)
                    throw new Exception("No array definition, tag:" + fnm);
                ObjectNode row = JsonNodeFactory.instance.objectNode();
                for (Map<String, Object> elemDef : elemDefs) {
                    String elemName = (String) elemDef.get("name");
                    String t1 = elemDef.get("type").toString();
                    int w1 = (Integer)elemDef.get("width");
                    try {
                        Object tmp = decodeField(cmd, payload, elemDef);
                        if (tmp instanceof String)
                            row.put(String.format("%s(%s%d)",
                                    (elemName == null) ? "" : elemName, t1, w1),
                                    tmp.toString());
                        else
                            row.putPOJO(String.format("%s(%s%d)",
                                    (elemName == null) ? "" : elemName, t1, w1),
                                    tmp);
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
                return row;
            }
        } catch (Exception e) {
            if (StringUtils2.isDebugEnabled()) {
            }
        }
        // skip this field
        return "";
    }

    /**
     * Formats min(bytearr.length, length) bytes from start as two-digit uppercase hex. It puts 16
     * per line with CRLF between lines and a space after every other byte. 20 bytes give a line of
     * 16 pairs, then 4 pairs each followed by a space. Callers must keep start plus that count
     * within the array.
     */
    public static String hexDump(byte[] bytearr, int start, int length) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < Math.min(bytearr.length, length); i++) {
            buf.append(String.format("%02X", bytearr[i + start]));
            if ((i + 1) % 16 == 0)
                buf.append("\r\n");
            else
                buf.append(" ");
        }
        return buf.toString();
    }

    /**
     * Returns a new object node that holds one of three things. Normally these are the decoded
     * fields keyed "name(TypeWidth)". For command 0 it holds the attribute map instead, and when
     * nothing decoded, the raw payload under "_".
     */
    private JsonNode decodePayload() {
        int cmd = getCommand();
        // An odd command marks a response, e.g. 0x0101 answers request 0x0100, matching
        // Packet.getResponseCmd.
        boolean isResponse = (cmd & 0x01) != 0;
        // debug
        if (cmd == 0x0317) {
            int qq = 0;
        }
        ObjectNode fnode = JsonNodeFactory.instance.objectNode();

        if (decoder != null) {
            ArrayList<Object> keys = new ArrayList<Object>();
            // longest keys are tried first
            for (String key: decoder.keySet())
                keys.add(key);
            // The sort is stable, so keys of equal length keep the decoder map's iteration order.
            if (keys.size() > 1)
                Collections.sort(keys, new CommandKeyComparator(this));

            ArrayList<Map<String, Object>> fields = null;
            String fname;

            for (int ii = 0; ii < keys.size(); ii++) {
                int matchStatus = 0;
                fields = decoder.get((String)keys.get(ii));
                // Each field list needs at least one entry, because this lookup sits outside the
                // try below.
                fname = (String)fields.get(0).get("name");
                if (fname == null) fname = "n/a";
                if (isResponse) {
                    if (!fname.equalsIgnoreCase("rc"))
                        matchStatus = 1;
                } else {
                    if (fname.equalsIgnoreCase("rc"))
                        matchStatus = 1;
                }

                // handle potentially malformed messages
                try {
                    // always create a copy or empty
                    byte[] payload = new byte[this.payload.length];
                    // Decodes a copy, so field decoding never moves or changes this.payload.
                    System.arraycopy(this.payload, 0, payload, 0, payload.length);

                    // decode as many fields as possible
                    ByteBuffer b = ByteBuffer.wrap(payload, 0, payload.length);
                    b.order(ByteOrder.BIG_ENDIAN);
                    // Fields start after the two command bytes.
                    b.position(2); // skip cmd
                    if (fields != null) {
                        for (Map<String, Object> w_field_def: fields) {
                            String name = (String)w_field_def.get("name");
                            String type = w_field_def.get("type").toString();
                            int width = (Integer) w_field_def.get("width");
                            // Every field of the list is written to fnode, including ones that
                            // decoded to "" after an error.
                            Object fRes = decodeField(cmd, b, w_field_def);
                            if (fRes instanceof String)
                                fnode.put(String.format("%s(%s%d)",
                                        (name == null) ? "" : name, type, width),
                                        fRes.toString());
                            else
                                fnode.putPOJO(String.format("%s(%s%d)",
                                        (name == null) ? "" : name, type, width),
                                        fRes);
                        }
                        // The loop ends after the first key whose field list runs to completion.
                        // Later keys are tried only when an exception escapes.
                        break;
                    }
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    continue;
                }
            } // for
        }

        // Also reached when no decoder is set or when the chosen list produced no keys.
        if (fnode.size() == 0) {
            // Command 0 comes from both title-based constructors through their two zero payload
            // bytes.
            if (cmd == 0) { // special command for attribute map
                for (String key: attributes.keySet())
                    fnode.put(key, attributes.get(key));
            } else {
                // decoder not found
                fnode.put("_", StringUtils2.formatBytes(payload, 128, false));
            }
        }
        return fnode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Date dt = new Date(this.timestamp);
        sb.append(String.format("[%s]", timeFormat.format(dt)));
        sb.append(String.format(" %s", this.direction));
        sb.append(String.format(" %s", this.transport));
        sb.append(String.format(" from %s:%d", this.connectionKey, srcPort));
        sb.append(String.format(" to %s:%d", this.dstIp, dstPort));
        // The command is printed as four hex digits, e.g. cmd=0x0100. cmdlen is the whole payload
        // size, command bytes included.
        sb.append(String.format(" cmd=0x%04X", getCommand()));
        sb.append(String.format(" cmdlen=%d", getMessageLength()));
        JsonNode fnode = decodePayload();
        sb.append(String.format(" payload=%s", fnode));
        return sb.toString();
    }

    /**
     * Adds capture metadata to the decoded node. These keys are set after decoding, so for command
     * 0 messages they replace attribute entries of the same name.
     */
    public String toJson(long seq) {
        Date dt = new Date(this.timestamp);
        JsonNode fnode = decodePayload();
        ((ObjectNode)fnode).put("seq", seq);
        ((ObjectNode)fnode).put("tick", this.timestamp);
        ((ObjectNode)fnode).put("msgTime", timeFormat.format(dt));
        ((ObjectNode)fnode).put("inout", direction);
        ((ObjectNode)fnode).put("msgType", transport);
        ((ObjectNode)fnode).put("srcIP", this.connectionKey);
        ((ObjectNode)fnode).put("srcPort", this.srcPort);
        ((ObjectNode)fnode).put("dstIP", this.dstIp);
        ((ObjectNode)fnode).put("dstPort", this.dstPort);
        ((ObjectNode)fnode).put("command", getCommand());
        ((ObjectNode)fnode).put("length", getMessageLength());
        ((ObjectNode)fnode).put("className", className);

        return fnode.toString();
    }

    public boolean hasCommand() {
        // A command needs at least two payload bytes.
        if ( payload == null || payload.length < 2 ) return false;
        return true;
    }

    public int getMessageLength() {
        if ( !hasCommand() ) return -1;
        // The length counts the command bytes too, e.g. 6 for a command plus one 4-byte field.
        return payload.length;
    }

    public int getCommand() {
        if ( !hasCommand() ) return -1;
        // Read as big-endian unsigned, so bytes 0x01 0x02 give 258.
        return ((payload[0] & 0xFF) << 8) + (payload[1] & 0xFF);
    }

    /**
     * Replaces the decoder used by later toString and toJson calls; the map is stored as given,
     * not copied.
     */
    public void setDecoder(Map<String, ArrayList<Map<String, Object>>> decoder) {
        this.decoder = decoder;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
