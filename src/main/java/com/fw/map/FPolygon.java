package com.fw.map;

import java.util.List;

/** A line through points, drawn with a colour and a width. */
public class FPolygon extends FOverlay {

	int color;
	int width;
	List<FLatLon> points;
	boolean enableTexture;

	public void setColor(int color) {
		this.color = color;
	}

	public void setWitdh(int width) {
		this.width = width;
	}

	public void setPoints(List<FLatLon> points) {
		this.points = points;
	}

	/** Kept; the plain drawing here draws every line the same way. */
	public void setEnableTexture(boolean enableTexture) {
		this.enableTexture = enableTexture;
	}
}
