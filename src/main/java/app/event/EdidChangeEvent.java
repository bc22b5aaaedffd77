package app.event;

import app.display.MonitorSize;

import com.obterel.KX.manager.devices.EdidParser;
import com.obterel.KX.manager.devices.RxDevice;

/**
 * A receiver event with code 278, holding the two EDID parsers from before the change. The message
 * describes the receiver's current monitor sizes, not the old EDIDs.
 */
public class EdidChangeEvent extends ReceiverEvent {
    private EdidParser oldEdid1;
    private EdidParser oldEdid2;

    public EdidChangeEvent(RxDevice dev, EdidParser oldEdid1, EdidParser oldEdid2) {
        super(278, dev);
        this.oldEdid1 = oldEdid1;
        this.oldEdid2 = oldEdid2;
    }

    @Override
    public String getMessage() {
        RxDevice dev = getReceiver();
        StringBuilder sb = new StringBuilder();
        MonitorSize[] sz = dev.getMonitorSize();
        String v1 = "off";
        // Each slot reads "off" when the array is null, too short or holds null. For example, on a
        // dual-video receiver, sizes [s0, null] give "video1=s0, video2=off". On a single-video
        // receiver, "video" is followed directly by the first size text.
        if( (sz != null && sz.length > 0) && (sz[0] != null)) {
            v1 = sz[0].toString();
        }
        if(dev.isDualVideo()) {
            sb.append("video1=").append(v1);
            String v2 = "off";
            if((sz != null && sz.length > 1) && (sz[1] != null))
                v2 = sz[1].toString();
            sb.append(", video2=").append(v2);
        } else {
            sb.append("video").append(v1);
        }

        return formatMessage(dev.getId(), sb.toString());
    }

    public EdidParser getOldEdid1() {
        return oldEdid1;
    }

    public EdidParser getOldEdid2() {
        return oldEdid2;
    }
}
