/*
 * The common contract for fixed and anchor-relative coordinates, each resolved against a
 * LayoutLookup.
 */
package app.layout;

/**
 * Interface for logic that resolves a coordinate value.
 */
public interface Offset {
  public int resolve(LayoutLookup layoutResolver);
}
