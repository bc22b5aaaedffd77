/*
 * Handles incoming command 334, a device alarm carrying a device ID, an alarm type, a status and
 * three 16-bit readings. For a connected DeviceBase2 it logs the values and passes the type and
 * status to the device manager's handleSignalChange. The threshold and current values appear only
 * in the log, and no reply is built.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ServerMain;
import encoding.StringUtils2;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class DeviceAlarmCmd extends PacketHandler2 {
    public static final int INCOMMAND_ID = 334;

    /**
     * Starts with four padding bytes that map to no field.
     */
    public static final String FMT_DEVICE_ALARM = "X4" + "D8" + "<devId>" + "D1" + "<alarmType>"
        + "D1" + "<status>" + "I2" + "<thLow>" + "I2" + "<thHigh>"
        + "I2" + "<curValue>";

    public byte[] devId;
    public byte alarmType;
    public byte status;
    public short thLow;
    public short thHigh;
    public short curValue;

    public DeviceAlarmCmd() {
        super(FMT_DEVICE_ALARM);
        setValidationRequired(false);
    }

    @Override
    public Packet createResponse(PacketContext context) {

        ConnectedDevice cDev =	context.getConnectedDevice();

        // A connection with no device, or with a device of another type, is ignored.
        if ((cDev != null) && (cDev instanceof DeviceBase2 )) {
			DeviceBase2 dev = ((DeviceBase2) cDev);

			System.err.println("     0x14E. Device alarm Status(ip:"+ dev.getIpStr() +"). id(memory): "+ dev.getId() +" DevID=" + StringUtils2.bytesToString(devId) + " type=" + alarmType + " status=" + status+" thLow=" + thLow + " thHigh=" + thHigh + " curValue=" + curValue);						
			
			ServerMain.getDeviceManager().handleSignalChange(dev, alarmType, status);
        }
        return null;
    }
}
