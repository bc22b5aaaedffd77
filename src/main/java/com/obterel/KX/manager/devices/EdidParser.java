/*
 * Validates a raw EDID block and, when it passes, unpacks it into the public fields below and into
 * four DetailedTiming descriptors. The constructor is the only entry point. It runs verifyChecksum
 * first and calls parseDescriptors only on success. On a failed check every field keeps its
 * default and descriptors stays full of nulls. getImageWidth and getImageHeight read the packed
 * size bytes of the first descriptor, and isValid reports the outcome of the checksum check.
 */
package com.obterel.KX.manager.devices;

import protocol.ProtocolRecord;
import protocol.PacketBuilder;
import protocol.PacketException;

/**
 * Parse edid bytes array.
 */
public class EdidParser implements ProtocolRecord {
    /**
     * The fixed 8-byte header that opens every EDID block; verifyChecksum compares it byte by byte
     * with the start of the input.
     */
    public static final byte[] HEADER_TAG = {
            (byte) 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0x00
    };

    /**
     * Layout string handed to PacketBuilder. The names in angle brackets are spelled exactly as
     * the public fields here, and inside the bracketed group as DetailedTiming's fields, so a
     * rename on either side must be mirrored here. The bracketed group is 18 bytes (one I2 plus
     * sixteen D1), the size of one detailed descriptor, and A4<descriptors> names the four-slot
     * array.
     */
    public static final String EDID_FMT =
        "X8" +
        "I2<manufacturerId>" +
        "I2<productCode>" +
        "I4<serialNo>" +
        "D1<week>" +
        "D1<year>" +
        "D1<version>" +
        "D1<revision>" +
        "D1<videoInputDef>" +
        "D1<maxWidthCM>" +
        "D1<maxHeightCM>" +
        "D1<displayGamma>" +
        "D1<supportedFeature>" +
        "D1<redGreenLsb>" +
        "D1<blueWhiteLsb>" +
        "D1<redXMsb>" +
        "D1<redYMsb>" +
        "D1<greenXMsb>" +
        "D1<greenYMsb>" +
        "D1<blueXMsb>" +
        "D1<blueYMsb>" +
        "D1<whiteXMsb>" +
        "D1<whiteYMsb>" +
        "D1<establishedTiming1>" +
        "D1<establishedTiming2>" +
        "D1<establishedTiming3>" +
        "D16<standardTiming>" +
        "A4<descriptors>" +

        "[I2<pixelClock>" +
		"D1<hActivePixelsLsb>" +
		"D1<hBlankingPixelsLsb>" +
		"D1<hActiveBlankingMsbs>" +
		"D1<vActivePixelsLsb>" +
		"D1<vBlankingPixelsLsb>" +
		"D1<vActiveBlankingMsbs>" +
		"D1<hSyncOffsetPixelsLsb>" +
		"D1<hSyncPulseWidthPixelsLsb>" +
		"D1<vSyncOffsetPulseWidthLinesLsbs>" +
		"D1<hSyncOffsetPulseWidthPixelsVSyncOffsetPulseWidthLinesMsbs>" +
		"D1<displaySizeWidthLsb>" +
		"D1<displaySizeHeightLsb>" +
		"D1<displaySizeWidthHeightMsbs>" +
		"D1<hBorderPixels>" +
		"D1<vBorderPixels>" +
		"D1<features>" +
        "]"
    ;

    public short manufacturerId;
    public short productCode;
    public int serialNo;
    public byte week;
    public byte year;
    public byte version;
    public byte revision;
    public byte videoInputDef;
    public byte maxWidthCM;
    public byte maxHeightCM;
    public byte displayGamma;
    public byte supportedFeature;
    public byte redGreenLsb;
    public byte blueWhiteLsb;
    public byte redXMsb;
    public byte redYMsb;
    public byte greenXMsb;
    public byte greenYMsb;
    public byte blueXMsb;
    public byte blueYMsb;
    public byte whiteXMsb;
    public byte whiteYMsb;
    public byte establishedTiming1;
    public byte establishedTiming2;
    public byte establishedTiming3;
    /**
     * Sized 16 to match D16<standardTiming> in the format.
     */
    public byte[] standardTiming = new byte[16];

    /**
     * Four slots matching A4<descriptors>. They stay null when the checksum check fails, which
     * getImageWidth and getImageHeight report as -1.
     */
    public DetailedTiming[] descriptors = new DetailedTiming[4];
    public byte extentionNum;
    public byte checksum;

    private byte[] edidBytes;
    private boolean valid= false;

    public EdidParser(byte[] edidBytes) {
        this.edidBytes = edidBytes;

        // Parsing runs only after the header and checksum pass. valid is set once parseDescriptors
        // returns, and a PacketException there is only printed, so isValid reflects the checksum
        // check rather than a successful parse.
        if(this.verifyChecksum(this.edidBytes)){
            this.parseDescriptors(this.edidBytes);
            valid =true;
        }
    }

    private void parseDescriptors(byte[] bytes) {
        try {
            new PacketBuilder(EDID_FMT, this, true)
                    .parse(bytes, bytes.length);
        } catch (PacketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs at least 128 bytes: a 127-byte array passes the first length test but fails the count
     * test. After the header matches, the first 128 bytes are summed as unsigned values, and the
     * low byte of the sum must be 0. For example, if bytes 0 to 126 sum to 0x1234, byte 127 must
     * be 0xCC, giving 0x1300. Bytes beyond 128 are ignored by this check.
     */
    private boolean verifyChecksum(byte[] edidBytes) {
        if(edidBytes.length < 127){
            return false;
        }
        for (int i = 0; i < HEADER_TAG.length; i++) {
            if(edidBytes[i] != HEADER_TAG[i]){
                return false;
            }
        }

        int sum = 0;
        int count = 128; // the checksum covers the 128-byte base block
        if(count > edidBytes.length ){
            return false;
        } else{
            for (int i = 0; i < count; i++) {
                sum += 0xff & edidBytes[i];
            }
            if ((sum & 0xff) != 0) {
                return false;
            }
        }

        return true;
    }


    /**
     * Width is 12 bits: the low 8 come from displaySizeWidthLsb and the high 4 from the upper
     * nibble of the shared byte. For example, LSB 0x3C with shared byte 0x21 gives 60 + (0x20 <<
     * 4) = 60 + 512 = 572.
     */
    public int getImageWidth() {
        int ret = -1;
        if(descriptors[0] != null){
            ret = (descriptors[0].displaySizeWidthLsb & 0xff)
            + ((descriptors[0].displaySizeWidthHeightMsbs & 0xf0) << 4);
        }
        return ret;
    }

    /**
     * Height takes the lower nibble of the shared byte instead: LSB 0x40 with shared byte 0x21
     * gives 64 + (1 << 8) = 320. Masking with 0xff keeps an LSB such as 0xC8 at 200 rather than
     * -56.
     */
    public int getImageHeight() {
        int ret = -1;
        if(descriptors[0] != null){
            ret = (descriptors[0].displaySizeHeightLsb & 0xff)
                + ((descriptors[0].displaySizeWidthHeightMsbs & 0xf) << 8);
        }
        return ret;
    }

    public boolean isValid() {
        return valid;
    }
}
