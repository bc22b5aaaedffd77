/*
 * Frames protocol packets as a 16-byte big-endian header followed by data whose first two bytes
 * are the command. The header holds preamble, sequence, timestamp, options and data length.
 * Packets come from parsing received bytes, from wrapping raw data, or as responses. parse fills
 * the header, then the data, and rejects short or inconsistent input. A response's command is the
 * request's plus one, followed by a 2-byte result code. writeTo, toBytes and toBuffer all emit the
 * same header layout. The cached cmd must stay in step with data, which parseData and setData keep
 * by reparsing it.
 */
package app.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;

import com.obterel.KX.manager.main.ResultCode;

import protocol.AbstractCommand;
import protocol.PacketBuilder;
import protocol.SequenceCounter;
import encoding.StringUtils2;

/**
 * A packet made of a 16-byte header (preamble, sequence, timestamp, options,
 * length) followed by the data, whose first two bytes hold the command.
 */
public class Packet {

    /**
     * The header is these 4 bytes plus 4 of sequence, 4 of timestamp, 2 of options and 2 of
     * length, 16 in all.
     */
    public static final byte[] PREAMABLE = { 0x1b,0x24,(byte)0xb2, (byte)0xb3 };
    public static final int HEADER_LENGTH = PREAMABLE.length + 12;

    private static final int VERSION = 1;

    private int sequence;
    private int timestamp;
    private int options;
    private int length;
    private short cmd;

    private byte[] data;

    private String formatString = null;
    private String containerClass = null;

    public void setFormatString(String formatString) {this.formatString = formatString;}
    public void setContainerClass(String containerClass) {this.containerClass = containerClass;}
    public String getFormatString() {return this.formatString;}
    public String getContainerClass() {return this.containerClass;}

    public short readCommand() {
        // data[0] is a signed byte, but the short cast keeps the same 16 bits, so 0x81 0x02 gives
        // 0x8102 as a short. data must hold at least two bytes.
        return (short) (data[0] * 256 + (data[1] & 0xFF));
    }

    private void parseCommand() {
        this.cmd = (short) (data[0] * 256 + (data[1] & 0xFF));
    }

    /**
     * The length is taken as given and is not checked against data.
     */
    public Packet(byte[] data, int dataLength) {
        this.data = data;
        this.length = dataLength;
        this.parseCommand();
    }

    public Packet(byte[] data, int dataOffset, int dataLength) {
        if (this.parse(data, dataOffset, dataLength) != 0) {
            // parse can set fields before it fails, so reset clears everything, leaving data null.
            this.reset();
        }
    }

    public Packet() {
        this.reset();
    }

    /**
     * Shares the same data array rather than copying it; formatString and containerClass are not
     * carried over.
     */
    public Packet(Packet pr) {
        this.data = pr.data;
        this.length = pr.length;
        this.options = pr.options;
        this.sequence = pr.sequence;
        this.timestamp = pr.timestamp;
        this.cmd = pr.cmd;
    }

    public short getResponseCmd() {
        // Command 0x0100 gives response 0x0101.
        return (short) (this.cmd + 1);
    }

    public Packet(String EC, int cmdId, Object... data) {
        this(new PacketBuilder(EC).build(cmdId, data));
    }

    /**
     * Data is the response command and rc, 4 bytes; sequence, timestamp and options stay 0 and
     * length is 4.
     */
    public Packet(Packet reqPacket, int rc) { // response
        byte[] data = new byte[4];
        ByteBuffer b = ByteBuffer.wrap(data);
        b.order(ByteOrder.BIG_ENDIAN);
        this.cmd = reqPacket.getResponseCmd();
        b.putShort(this.cmd);
        b.putShort((short)rc);
        this.data = data;
        this.length = data.length;
    }

    public Packet(Packet reqPacket, int rc, byte[] rest) { // response
        // The rest bytes follow the command and rc, so length is 4 plus rest.length.
        byte[] data = new byte[4 + rest.length];
        ByteBuffer b = ByteBuffer.wrap(data);
        b.order(ByteOrder.BIG_ENDIAN);
        this.cmd = reqPacket.getResponseCmd();
        b.putShort(this.cmd);
        b.putShort((short)rc);
        b.put(rest);
        this.data = data;
        this.length = data.length;
    }

    public static Packet createResponse(Packet reqPacket, int rc) {
        short rsp = reqPacket.getResponseCmd();
        // Lays out 14 data bytes in this order: response command, a short from SequenceCounter,
        // the short 8, the int 4, rc and a zero short. Header fields stay 0 and length is 14.
        byte[] data = new byte[10+4];
        ByteBuffer b = ByteBuffer.wrap(data);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putShort(rsp);
        b.putShort((short)(new SequenceCounter().next(0)));
        b.putShort((short)(4+4));
        b.putInt(4);
        b.putShort((short)rc);
        b.putShort((short)0);
        Packet result = new Packet(data, data.length);
        return result;
    }

    /**
     * writes the packet to an outgoing {@link Buffer}.
     *
     * @param buffer
     *            {@link Buffer} the buffer to write the packet to.
     * @return the total length (header and data) of the written message (in
     *         bytes)
     */
    public int writeTo(Buffer buffer) {
        // Writes nothing and returns 0 when the header plus length does not fit; otherwise it
        // returns the bytes actually written.
        if(buffer.space()<this.totalLength()) {
            return 0;
        }
        int p = buffer.putIndex();
        writeHeader(buffer);
        // The whole data array is written, whatever the length field says.
        buffer.put(this.data);
        return buffer.putIndex() - p;
    }

    public byte[] toBytes() {
        return StringUtils2.concat(headerBytes(), data);
    }

    public byte[] headerBytes() {

        // Options and length are written as their low 16 bits.
        return new byte[] {
            PREAMABLE[0],
            PREAMABLE[1],
            PREAMABLE[2],
            PREAMABLE[3],
            (byte) ((this.sequence >> 24) & 0xFF),
            (byte) ((this.sequence >> 16) & 0xFF),
            (byte) ((this.sequence >> 8) & 0xFF),
            (byte) (this.sequence & 0xFF),
            (byte) ((this.timestamp >> 24) & 0xFF),
            (byte) ((this.timestamp >> 16) & 0xFF),
            (byte) ((this.timestamp >> 8) & 0xFF),
            (byte) (this.timestamp & 0xFF),
            (byte) ((this.options >> 8) & 0xFF),
            (byte) (this.options & 0xFF),
            (byte) ((this.length >> 8) & 0xFF),
            (byte) (this.length & 0xFF)
            };
    }

    public int writeHeader(Buffer buffer) {
        int p = buffer.putIndex();
        buffer.put(headerBytes());
        return buffer.putIndex() - p;
    }

    public void reset() {
        this.options = 0;
        this.length = 0;
        this.sequence = 0;
        this.timestamp = 0;
        this.cmd = 0;
        this.data = null;
    }

    /**
     * @return the entire packet length (header and content)
     */
    public int totalLength() {
        return this.length + HEADER_LENGTH;
    }

    /**
     * Parses header and data from the buffer.
     *
     * @return 0 on success, -1 if the buffer is too short or the header
     *         length exceeds the data
     */
    public int parse(byte[] buffer, int dataOffset, int dataLength) {

        // header plus the 2-byte command
        if (dataLength < HEADER_LENGTH + 2) {
            return -1;
        }

        if (buffer.length < dataOffset + dataLength) {
            return -1;
        }

        // Header reading starts right after the 4 preamble bytes.
        parseHeader(buffer, dataOffset + PREAMABLE.length,
                dataLength - PREAMABLE.length);
        // data takes every byte after the header, which can be more than the length field.
        parseData(buffer, dataOffset + HEADER_LENGTH, dataLength
                - HEADER_LENGTH);
        // With dataLength 30, 14 bytes follow the header: a length field of 20 returns -1, while
        // 10 succeeds with data still holding all 14 bytes.
        if (this.length > dataLength - HEADER_LENGTH) {
            return -1;
        }
        return 0;
    }

    public int parseHeader(byte[] buffer, int dataOffset, int dataLength) {
        if (dataLength < HEADER_LENGTH - PREAMABLE.length) {
            return -1;
        }

        if (buffer.length < dataOffset + dataLength) {
            return -1;
        }

        ByteBuffer b = ByteBuffer.wrap(buffer);
        b.order(ByteOrder.BIG_ENDIAN);
        b.position(dataOffset);
        this.sequence = b.getInt();
        this.timestamp = b.getInt();
        // Options are sign-extended from a short, so bytes 0x80 0x01 give -32767; length is masked
        // to 0..65535.
        this.options = b.getShort();
        this.length = b.getShort() & 0xFFFF;
        return 0;
    }

    public int parseData(byte[] buffer, int dataOffset, int dataLength) {
        if (buffer.length < dataOffset + dataLength) {
            return -1;
        }

        data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = buffer[dataOffset + i];
        }
        parseCommand();
        return 0;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
        // The command is reparsed from the new data; the length field is left unchanged.
        parseCommand();
    }

    /**
     * @return the length
     */
    public int getLength() {
        return this.length;
    }

    /**
     * @param length
     *            the length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @return the cmd
     */
    public int getCmd() {
        return this.cmd;
    }

    /**
     * @param cmd
     *            the cmd to set
     */
    public void setCmd(int cmd) {
        // Only the low 16 bits are kept.
        this.cmd = (short) cmd;
    }

    /**
     * @return the options
     */
    public int getOptions() {
        return this.options;
    }

    /**
     * @param options
     *            the options to set
     */
    public void setOptions(int options) {
        this.options = options;
    }

    public boolean isResponse() {
        boolean isResp = AbstractCommand.isResponse(this.cmd);
        return isResp;
    }

    public ResultCode getRC() {
        // The result code is the big-endian value of data bytes 2 and 3, read only for responses.
        if( isResponse() ) return ResultCode.getEC(((this.data[2] & 0xFF) << 8) + (this.data[3] & 0xFF));  // RC(2 bytes)
        return null;
    }

    public boolean isExpectingResponse() {
        // Check the first bit in option.
        boolean result = (this.options & 1) == 0;
        return result;
    }

    public Buffer toBuffer() {
        // Sized from the length field, so data must hold at least length bytes.
        byte[] buffer = new byte[this.HEADER_LENGTH + this.length];
        int op = 0;
        buffer[op++] = PREAMABLE[0];
        buffer[op++] = PREAMABLE[1];
        buffer[op++] = PREAMABLE[2];
        buffer[op++] = PREAMABLE[3];
        buffer[op++] = (byte) ((this.sequence >> 24) & 0xFF);
        buffer[op++] = (byte) ((this.sequence >> 16) & 0xFF);
        buffer[op++] = (byte) ((this.sequence >> 8) & 0xFF);
        buffer[op++] = (byte) (this.sequence & 0xFF);
        buffer[op++] = (byte) ((this.timestamp >> 24) & 0xFF);
        buffer[op++] = (byte) ((this.timestamp >> 16) & 0xFF);
        buffer[op++] = (byte) ((this.timestamp >> 8) & 0xFF);
        buffer[op++] = (byte) (this.timestamp & 0xFF);
        buffer[op++] = (byte) ((this.options >> 8) & 0xFF);
        buffer[op++] = (byte) (this.options & 0xFF);
        buffer[op++] = (byte) ((this.length >> 8) & 0xFF);
        buffer[op++] = (byte) (this.length & 0xFF);

        for (int i = 0; i < this.length; i++) {
            buffer[op + i] = this.data[i];
        }
        Buffer resultBuffer = new ByteArrayBuffer(buffer);
        return resultBuffer;
    }

    public String dumpHex(boolean addEscape, int length) {
        byte[] b = this.headerBytes();
        // The header uses up 16 of the budget first, so length 32 dumps 16 data bytes, capped by
        // the length field.
        return StringUtils2.formatBytes(b, b.length, addEscape) +
            StringUtils2.formatBytes(this.data, Math.min(length - b.length, this.length), addEscape);
    }
}
