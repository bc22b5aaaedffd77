/*
 * Plain holder for five serial-port parameters; the copy constructor copies every field from
 * another instance.
 */
package com.obterel.KX.manager.devices;

public class SerialSettings {
    public int BaudRate;
    public int DataBit;
    public int Parity;
    public int StopBit;
    public int FlowCtrl;

    public SerialSettings(SerialSettings info) {
        BaudRate  = info.BaudRate;
        DataBit   = info.DataBit;
        Parity    = info.Parity;
        StopBit   = info.StopBit;
        FlowCtrl  = info.FlowCtrl;
    };

    public SerialSettings() {};
}
