/*
 * Pure map rules checked on an FMapView that has no device data: zoom clamping, how the view's
 * corners follow from the centre and zoom, fitting a set of points and coordinate conversion. The
 * view is added to a plain Activity so that it is laid out and its pixel size is known. The
 * expected corners are worked out here from Web Mercator, where the whole world is 256 × 2^zoom
 * pixels wide.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.utils.LocationUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapRulesTest extends ServerBase {
	@Test
	public void zoomCornersAndFitting() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FMapView map = FMapView.newInstance();
		// commitNow followed by idling the main looper makes the view lay out, so the width and
		// height read next are real.
		a.getFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		int w = map.getView().getWidth(), h = map.getView().getHeight();
		// The zoom is clamped to the range 3 to 19, so 25 reads back as 19 and 0 as 3.
		map.setZoom(25);
		assertEquals(19, map.getMapStatus().getZoom(), 0);
		map.setZoom(0);
		assertEquals(3, map.getMapStatus().getZoom(), 0);

		// corners: the view's size at 256 * 2^zoom pixels for the world; no zoom keeps the zoom
		FMapStatus ms = new FMapStatus();
		ms.setZoom(12);
		map.setMapStatus(ms);
		// The second status sets only a centre, so the zoom of 12 set before is kept.
		ms = new FMapStatus();
		ms.setCenter(FMapView.getYWLatLon(52.38, 4.9));
		map.setMapStatus(ms);
		FMapStatus s = map.getMapStatus();
		assertEquals(12, s.getZoom(), 0);
		// At zoom 12 the world is 256 × 4096 = 1,048,576 pixels for 360°, so w pixels cover w ×
		// 360 / 1,048,576 degrees of longitude.
		assertEquals(w * 360.0 / (256 << 12), s.getNortheast().getLon() - s.getSouthwest().getLon(), 1e-9);
		assertEquals(4.9, (s.getNortheast().getLon() + s.getSouthwest().getLon()) / 2, 1e-9);
		// The vertical span is checked in Mercator units, where the world is 2π high, because
		// latitude is not linear on the map.
		assertEquals(h * 2 * Math.PI / (256 << 12), y(s.getNortheast()) - y(s.getSouthwest()), 1e-9);
		assertEquals(y(ms.getCenter()), (y(s.getNortheast()) + y(s.getSouthwest())) / 2, 1e-9);

		// fitting: centred, the wider span fills 80% of the view
		map.showAll(Arrays.asList(FMapView.getYWLatLon(52.30, 4.80), FMapView.getYWLatLon(52.31, 5.00)));
		s = map.getMapStatus();
		assertEquals(4.9, s.getCenter().getLon(), 1e-9);
		// The points span 5.00 − 4.80 = 0.2° of longitude, and 0.2 fills 80% of the view, so the
		// view spans 0.25°.
		assertEquals(0.2, 0.8 * (s.getNortheast().getLon() - s.getSouthwest().getLon()), 1e-6);
		assertTrue(s.getSouthwest().getLat() < 52.30 && s.getNortheast().getLat() > 52.31);
	}

	/**
	 * Gives Mercator y as ln(tan(π/4 + φ/2)), with φ the latitude in radians.
	 */
	private static double y(FLatLon p) { // Mercator
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.getLat()) / 2));
	}

	@Test
	public void coordinates() {
		// GCJ-02 inside China only
		FLatLon beijing = FMapView.getYWLatLon(39.915, 116.404), amsterdam = FMapView.getYWLatLon(52.37, 4.89);
		// The point is created from WGS-84 values, which it keeps unchanged, and inside China it
		// also carries a shifted GCJ-02 position.
		assertEquals(39.91640428150164, beijing.getGCJ02Lat(), 1e-9);
		assertEquals(116.41024449916938, beijing.getGCJ02Lon(), 1e-9);
		assertEquals(39.915, beijing.getWGS84Lat(), 0);
		assertEquals(52.37, amsterdam.getGCJ02Lat(), 0);
		assertEquals(4.89, amsterdam.getGCJ02Lon(), 0);

		// metres: a degree of the equator; bearings by quarter
		assertEquals(2 * Math.PI * 6378137 / 360, LocationUtils.distance(0, 0, 0, 1), 1e-6);
		// Bearings are in degrees clockwise from north: north is 0, east 90, south 180 and west
		// 270.
		assertEquals(0, LocationUtils.bearing(52, 5, 53, 5), 1e-9);
		assertEquals(90, LocationUtils.bearing(0, 5, 0, 6), 1e-9);
		assertEquals(180, LocationUtils.bearing(53, 5, 52, 5), 1e-9);
		assertEquals(270, LocationUtils.getAngle(0, 6, 0, 5), 1e-9);
	}
}
