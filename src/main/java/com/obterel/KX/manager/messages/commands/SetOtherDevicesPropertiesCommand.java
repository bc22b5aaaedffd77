/*
 * Handles an incoming request to change properties on a set of devices. It sorts the received
 * 8-byte device IDs into two groups. IDs that match the special all-FF, FE or FD keys are OR-ed
 * into a flag value. All other IDs are turned into ID strings. The flag value and ID strings,
 * along with the property string and session ID, are passed to the device list, and its ResultCode
 * becomes the reply.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.Arrays;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;
import encoding.StringUtils2;

/**
 * The ATEN Protocol 0x0224 "Set Other Devices Properties", which can change
 * the properties of devices specified.
 */
public class SetOtherDevicesPropertiesCommand extends PacketHandler2 {
    public static final int INCOMMAND_ID = 0x0224;

    // sessionID: 32 bytes, deviceIDs and properties strings
    public static final String FMT_SET_OTHER_DEVICES_PROPERTIES = "A0<devIds>[D8]S0<properties>S32<sessionId>";

    // Input
    public byte[][] devIds;
    public String properties;
    public String sessionId;

    /**
     * Class constructor.
     */
    public SetOtherDevicesPropertiesCommand() {
        super(FMT_SET_OTHER_DEVICES_PROPERTIES);
        setValidationRequired(false);
    }

    @Override
    public Packet createResponse(PacketContext cntxt) {
        short bAllOrKey = 0;
        // The array is sized for every ID. Only the non-special IDs are stored, and idx counts
        // them.
        String[] ids = new String[devIds.length];
        String id;
        int idx = 0;

        for (int i = 0; i < devIds.length; i++) {
            // Each special key adds its own bit pattern to bAllOrKey, so a request may mix several
            // keys with ordinary IDs.
            if (StringUtils2.matches(devIds[i], DeviceManager.ALL_FF_ADDRESS)) {
                bAllOrKey |= 0x7fffffff;
            } else if (StringUtils2.matches(devIds[i], DeviceManager.KEY_FE)) {
                bAllOrKey |= 0x7ffffff7;
            } else if (StringUtils2.matches(devIds[i], DeviceManager.KEY_FD)) {
                bAllOrKey |= 0x7ffffffb;
            } else {
                id = StringUtils2.toIdString(devIds[i]);
                ids[idx++] = id;
            }
        }

        // Trims the unused tail. For example, three IDs with one all-FF key leave a two-element
        // array, and a request made only of keys leaves an empty one.
        ids = Arrays.copyOf(ids, idx);

        // Change the properties through the device list
        ResultCode res = ServerMain.getDeviceManager().setParametersByIds(bAllOrKey, ids, properties, sessionId);
        return createResponse(cntxt, res);
    }
}
