package com.fw.map;

/** Centre and zoom of the map; the corners are filled in by FMapView.getMapStatus(). */
public class FMapStatus {

	private FLatLon center;
	/** NaN: not set, the map keeps its zoom. */
	private float zoom = Float.NaN;
	FLatLon southwest, northeast;

	public void setCenter(FLatLon center) {
		this.center = center;
	}

	public FLatLon getCenter() {
		return center;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public float getZoom() {
		return zoom;
	}

	public FLatLon getSouthwest() {
		return southwest;
	}

	public FLatLon getNortheast() {
		return northeast;
	}
}
