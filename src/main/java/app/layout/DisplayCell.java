/*
 * A grid cell tied to a receiver and a monitor port. configure parses a host/port descriptor and
 * finds the receiver; if it exists, its monitor size for that port is scaled by 1000 and stored
 * through setPosition. Bezels are kept as Margins and count toward validity, and bezelOrigin
 * shifts the cell's top-left by the left and top bezel.
 */
package app.layout;

import com.obterel.KX.manager.devices.HostPort;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ServerMain;
import geometry.Anchor;
import geometry.Margins;
import app.display.MonitorSize;
import geometry.Point;

/**
 * This class represents a visible region of a target display, or virtual region used for bezel
 * mapping.
 */
public class DisplayCell extends CellBase {
  private Margins bezels;
  private RxDevice device;
  private HostPort config;

  public DisplayCell(LayoutLookup resolver, int index, int i, int dimensionX) {
    super(resolver, index, new Anchor(i, dimensionX, 768));
  }

  public DisplayCell(LayoutLookup resolver, int index, Anchor anchor) {
    super(resolver, index, anchor);
  }

  public DisplayCell(LayoutLookup resolver, BezelConfig config) {
    super(resolver, config);
    setBezels(new Margins(config.getBezels()));
  }

  public Point bezelOrigin() {
    Point result = location();
    // Bezels must be set first; the constructors taking an Anchor leave them null.
    result.x += bezels.getLeft();
    result.y += bezels.getTop();
    return result;
  }

  @Override
  public boolean isValid() {
    return bezels != null && bezels.isAllValid() && super.isValid();
  }

  public DisplayCell createNeighbor(int index, int edge) {
    return new DisplayCell(resolver, index, anchorForSide(edge));
  }
  /**
   * @return Index of monitor port according to HostPort config item.
   */
  public int getMonitorIndex() {
    // config stays null until configure receives a non-null path, and this getter and getTargetId
    // read it without a check.
    return config.port;
  }

  public String getTargetId() {
    return config.host;
  }

  public RxDevice getDevice() {
    return device;
  }

  public void setBezels(Margins bezels) {
    this.bezels = bezels;
  }

  public void applyMonitorSize() {
    MonitorSize[] msize = null;
    int monitorIndex = getMonitorIndex();
    // On a single-video receiver only port 0 gets a size.
    if (!device.isDualVideo()) {
      if (monitorIndex == 0) {
        msize = device.getMonitorSize();
      }
    } else {
      // Dual video devices use ports 1 and 2
      if (monitorIndex >= 1 && monitorIndex <= 2) {
        msize = device.getMonitorSize();
      }
    }
    // Example: a width of 1920 at port 0 is stored as 1920000, the same thousandfold scale
    // GridPageLayout uses for bezels.
    if (msize != null && msize.length >= monitorIndex + 1 && msize[monitorIndex] != null) {
      setPosition(msize[monitorIndex].getWidth() * 1000, msize[monitorIndex].getHeight() * 1000);
    }
  }

  public void configure(String driverPath) {
    config = null;
    if (driverPath == null) {
      config = null;
    } else {
      config = new HostPort(driverPath);
      device = ServerMain.getDeviceManager().findReceiver(config.host);
      if (device != null) {
        applyMonitorSize();
        return;
      }
    }
    setPosition(-1, -1);
  }
}
