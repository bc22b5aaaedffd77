/*
 * Describes one receiver entry in a connect request: its name, a type, an optional position, up to
 * two point-based rectangles, and focus values. setFocus also captures the global boundless
 * switching focus at the moment it is called.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ServerMain;

public class ConnectNode {
	
	public String name;
	
	public int type;
	
	public int posX;
	public int posY;
	
	public geometry.Rect[] rects = new geometry.Rect[2];
		
	public int focus;
	public int boundlessFocus;

	
	public ConnectNode(String name, int type) {
		this.name = name; 
		this.type = type;
	}
	
	

	/**
	 * Sets type to 1 and reads at most the first two points, skipping null entries; any further
	 * points are ignored.
	 */
	public ConnectNode(String name, geometry.Point[] points) {
		this.name = name;
		this.type = (1);
		
		for(int i=0; i<2; i++) {
			if (i >= points.length) break;
			geometry.Point p = points[i];
			if (p != null) {
				setRect(i, p.getX(), p.getY());		
			}
		}
	}
	

	
	public ConnectNode(String name, int type, int posX, int posY) {
		this.name = name;
		this.type = type;
		setPosition(posX, posY);
	}
	
	

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
	
	/**
	 * Returns -1 and stores nothing for an index outside 0..1. x and y are each passed twice, so
	 * the stored rectangle carries the single point given.
	 */
	public int setRect(int rectType, int x, int y) {
		
		if (rectType < 0 || rectType >= rects.length) return -1;
		
		int right = x;
		int bottom = y;
		rects[rectType] = new geometry.Rect(y, x, bottom, right);
		return rectType;
	}
	
	/**
	 * Rebuilds a point from the rectangle's right and bottom; returns null for a bad index or an
	 * empty slot.
	 */
	public geometry.Point getPoint(int rectType) {
		if (rectType < 0 || rectType >= rects.length) return null;
		
		geometry.Rect rect = rects[rectType]; 
		if (rect != null) {
			geometry.Point point = new geometry.Point(rect.getRight(), rect.getBottom());
			return point;
		}
		return null;
	}
	
	public geometry.Rect getRect(int rectType) {
		if (rectType < 0 || rectType >= rects.length) return null;
		return rects[rectType];
	}


	public void setFocus(int focus) {
		this.focus = focus;
		this.boundlessFocus = ServerMain.getGlobalSettings().getBoundlessSwitchingFocus();
	}
}
