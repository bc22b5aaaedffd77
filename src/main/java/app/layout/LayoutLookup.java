/*
 * Looks up the region stored under an id; RelativeOffset uses it to resolve its anchor.
 */
package app.layout;

import geometry.Region;

/**
 * An interface to describe classes and methods responsible for looking up a previously created
 * layout by Id.
 */
public interface LayoutLookup {
  public Region layoutFor(int id);
}
