/*
 * Groups the client settings beans into one object, one bean per section. Each section starts as
 * its own default instance, so no field is null after construction.
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;

public class TxClientConfig extends BaseBean {
    public ServicePorts txClientBasic = new ServicePorts();
    public TxClientLoginConfig txClientLogin = new TxClientLoginConfig();
    public TxClientCcvsrConfig txClientCCVSR = new TxClientCcvsrConfig();
    public RadioSettings txClientCC2000 = new RadioSettings();
    public TxClientNetworkConfig txClientNetwork = new TxClientNetworkConfig();
    public TxClientWorkModeConfig txClientWorkMode = new TxClientWorkModeConfig();
}
