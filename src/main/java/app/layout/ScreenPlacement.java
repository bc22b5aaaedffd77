/*
 * Plain holder for one screen's scale, flip, alignment and display area.
 */
package app.layout;

public class ScreenPlacement {
	
		public int scaleMode;
		public int flip;
	    public int halign;
	    public int valign;
	    public AnchorPoint displayArea;
}
