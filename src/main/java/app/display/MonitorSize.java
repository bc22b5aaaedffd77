/*
 * Visible image size of a receiver's monitor, in pixels, as its EDID reports it.
 */
package app.display;

public class MonitorSize {
	private final int width;
	private final int height;

	public MonitorSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** As the log shows it, e.g. "1920x1080". */
	@Override
	public String toString() {
		return width + "x" + height;
	}
}
