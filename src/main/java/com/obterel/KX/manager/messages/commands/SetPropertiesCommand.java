/*
 * Builds and sends property-setting packets to a device. The packet holds one property string. The
 * QueryParams overloads encode only the extended properties of the transmitter or receiver list,
 * chosen by isTransmitter. The String overloads send the given string as it is. Every send path
 * goes through handleResponse, which turns a missing packet into NOT_ENOUGH_PARAMETERS and
 * otherwise returns getResult for the packet.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ResultCode;

import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;
import app.manager.facade.QueryParams;

/**
 * The ATEN Protocol 0x0214 Command: Set properties
 * which can be used to set properties to device depending its type.<br>
 * For example:<br>
 * <pre>
 *    sender.sendProperties(true, QueryParams);
 * or
 *    sender.sendProperties(true, properties);
 *                         for TX
 *    sender.sendProperties(false, QueryParams);
 * or
 *    sender.sendProperties(false, properties);
 *                          for RX
 * </pre>
 */
public class SetPropertiesCommand extends DeviceHandler {
    // Command 0x0214
    public static final int CMD_SET_PROPERTIES_TX = 0x0214;

    // Command 0x0214
    public static final int CMD_SET_PROPERTIES_RX = 0x0214;

    // S0 - Property data
    private static final String FMT_SET_PROPERTIES = "S0";

    /**
     * Commands are created using corresponding FMT statement.
     */
    PacketBuilder sender = AbstractCommand.createMatcher(FMT_SET_PROPERTIES);

    /**
     * Class Constructor
     * @param cHandl Connection Handler
     */
    public SetPropertiesCommand(ConnectionHandler cHandl) {
        super(null, null, cHandl);
    }

    /**
     * This method creates a 0x0214 message packet.
     * @param isTransmitter true: TX properties, false: RX properties
     * @param param the QueryParams
     * @return a Packet if properties valid else null packet
     */
    public Packet buildPropertiesMessage(boolean isTransmitter, QueryParams param) {
        Packet packet = null;
        String properties = null;

        if (isTransmitter) {
            // toEncodedString restricts the encoded string to the device type's extended property
            // names. When it returns null, no packet is built.
            properties = param.toEncodedString(TransmitterDevice.extendedProperties);
        } else {
            properties = param.toEncodedString(RxDevice.EXTENDED_PROPERTIES);
        }

        if (properties != null) {
            // CMD_SET_PROPERTIES_TX and CMD_SET_PROPERTIES_RX are both 0x0214, so isTransmitter
            // changes only which property list is encoded, not the command ID.
            packet = sender.build(isTransmitter? CMD_SET_PROPERTIES_TX: CMD_SET_PROPERTIES_RX, new Object[] { properties });
        }

        return packet;
    }

    /**
     * This method creates a 0x0214 message packet.
     * @param isTransmitter true: TX properties, false: RX properties
     * @param properties the Properties formatted string
     * @return the created Packet
     */
    public Packet buildPropertiesMessage(boolean isTransmitter, String properties) {
        Packet packet = null;

        // No null check is made on properties here. The string is handed straight to the builder.
        packet = sender.build(isTransmitter? CMD_SET_PROPERTIES_TX: CMD_SET_PROPERTIES_RX, new Object[] { properties });

        return packet;
    }

    /**
     * This method sends the packet created by buildPropertiesMessage();
     * @param isTransmitter true: TX properties, false: RX properties
     * @param param the QueryParams of TX or RX properties
     * @return the ResultCode after setProperties
     */
    public ResultCode sendProperties(boolean isTransmitter, QueryParams param) {
        // Returns NOT_ENOUGH_PARAMETERS when encodeSelected gave null and no packet was built.
        return handleResponse(buildPropertiesMessage(isTransmitter, param));
    }

    /**
     * This method sends the packet created by buildPropertiesMessage();
     * @param isTransmitter true: TX properties, false: RX properties
     * @param param the properties formatted string of TX or RX
     * @return the ResultCode after setProperties
     */
    public ResultCode sendProperties(boolean isTransmitter, String param) {
        return handleResponse(buildPropertiesMessage(isTransmitter, param));
    }

    /**
     * This method sends the packet and returns its result.<br>
     * @param packet the packet to send
     * @return NOT_ENOUGH_PARAMETERS if there is no packet, else the result of sending it
     */
    private ResultCode handleResponse(Packet packet) {
        // A null packet is never passed to getResult.
        if (packet == null) {
            return ResultCode.NOT_ENOUGH_PARAMETERS;
        }

        return getResult(packet);
    }
}
