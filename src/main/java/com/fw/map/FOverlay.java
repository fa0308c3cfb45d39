package com.fw.map;

/** Base of the things drawn on the map. The id identifies an overlay for replace and remove. */
public class FOverlay {

	public static final int Type_Marker_Circle = 1;
	public static final int Type_Marker_Triangle = 2;
	public static final int Type_Marker_Rectangle_Circle = 3;

	private String overlayId;

	public void setOverlayId(String overlayId) {
		this.overlayId = overlayId;
	}

	public String getOverlayId() {
		return overlayId;
	}
}
