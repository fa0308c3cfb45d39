/*
 * Immutable point whose stored latitude and longitude are used as WGS-84. The GCJ-02 getters
 * recompute the shifted pair on every call. Points outside the fixed bounding box are returned
 * unchanged.
 */
package com.fw.map;

/** A point. The map's coordinates are the WGS-84 ones; GCJ-02 is computed on demand. */
public class FLatLon {

	/**
	 * These two constants only scale the offsets from the polynomial below into degrees, in the
	 * last two assignments of toGCJ02.
	 */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	private final double lat, lon;

	/**
	 * Package-private; other code gets points through FMapView.getYWLatLon.
	 */
	FLatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public double getWGS84Lat() {
		return lat;
	}

	public double getWGS84Lon() {
		return lon;
	}

	public double getGCJ02Lat() {
		return toGCJ02()[0];
	}

	public double getGCJ02Lon() {
		return toGCJ02()[1];
	}

	// The standard public WGS-84 -> GCJ-02 offset, applied inside China's bounding box only.
	private double[] toGCJ02() {
		// Outside this longitude and latitude box both GCJ-02 getters return the WGS-84 values.
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return new double[] { lat, lon };
		// The offset polynomials are evaluated relative to longitude 105 and latitude 35.
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		dLon += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		dLon += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		dLon += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Turns the polynomial offsets into degrees, scaled by the latitude so that longitude
		// steps widen as cos(latitude) shrinks.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lon + dLon };
	}
}
