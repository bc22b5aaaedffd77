/*
 * An Offset that resolves to the pixel value it was built with and ignores the lookup.
 */
package app.layout;

public class FixedOffset implements Offset {
  private int value;

  public FixedOffset(int value) {
    this.value = value;
  }

  @Override
  public int resolve(LayoutLookup layoutResolver) {
    return value;
  }
}
