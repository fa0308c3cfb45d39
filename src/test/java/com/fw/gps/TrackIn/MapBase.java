package com.fw.gps.TrackIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.DeviceList;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** Opens the map screens as the app does, reads the map's state, moves a device, fakes a fix. */
public abstract class MapBase extends ServerBase {
	private final Locale locale = Locale.getDefault();
	private static long fixTime;

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** zh_CN (addresses from the server) and the permissions the screens ask for; logs in as demo,
	 *  lets DeviceList load and taps `button` of row `row`; returns the intent it starts. */
	protected static Intent fromList(int row, int button) throws Exception {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE);
		return tapRow(openDeviceList().get(), row, button);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	protected static FMapView map(Activity a) {
		return (FMapView) a.getFragmentManager().findFragmentById(R.id.mapView);
	}

	protected static FMarker marker(Activity a, String id) throws Exception {
		for (FMarker m : MapBase.<List<FMarker>>get(map(a), "markers"))
			if (id.equals(m.getOverlayId()))
				return m;
		return null;
	}

	/** The phone's own location; fixes 2 s apart (the map asks for one a second at most). */
	protected static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setElapsedRealtimeNanos(fixTime += 2_000_000_000L);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity a, int... ids) {
		for (int id : ids)
			a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
		return s.toString();
	}

	protected static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
	}

	/** The link in the text the screen hands to the share chooser. */
	protected static String sharedLink(Activity a) throws Exception {
		String text = ((Intent) waitForStart(a).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		return text.substring(text.indexOf("http"));
	}

	protected static int httpStatus(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	protected static void assertCenter(FMapView map, double lat, double lng) {
		assertEquals(lat, map.getMapStatus().getCenter().getLat(), 1e-9);
		assertEquals(lng, map.getMapStatus().getCenter().getLon(), 1e-9);
	}

	protected static void assertInside(FMapView map, FLatLon... points) {
		FMapStatus s = map.getMapStatus();
		for (FLatLon p : points)
			assertTrue(p.getLat() > s.getSouthwest().getLat() && p.getLat() < s.getNortheast().getLat()
					&& p.getLon() > s.getSouthwest().getLon() && p.getLon() < s.getNortheast().getLon());
	}
}
