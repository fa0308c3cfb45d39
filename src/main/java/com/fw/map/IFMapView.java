/*
 * Declares five single-method callbacks: map loaded, map status changed, own location received, an
 * address geocoded, and a marker's pop clicked.
 */
package com.fw.map;

/** The listeners a map view reports to. */
public interface IFMapView {

	interface OnFMapLoadedListener {
		void OnFMapLoaded();
	}

	interface OnFMapStatusChangedListener {
		void OnFMapStatusChanged(FMapStatus ms);
	}

	interface OnFMyLocationListener {
		void onReceiveLocation(FLatLon loc);
	}

	interface OnGeocodeListener {
		void OnGeocode(String address);
	}

	interface OnPopClickListener {
		void OnPopClick(FMarker marker);
	}
}
