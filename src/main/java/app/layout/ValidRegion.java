/*
 * Adds to a region a check of whether its values can be shown.
 */
package app.layout;

import geometry.Region;

/**
 * Interface implemented by object which can be displayed.
 */
public interface ValidRegion extends Region {
  public boolean isValid();
}
