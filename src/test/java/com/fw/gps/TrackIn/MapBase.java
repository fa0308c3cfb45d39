package com.fw.gps.TrackIn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.fw.gps.TrackIn.activity.DeviceList;
import com.fw.map.FMapView;
import com.fw.map.FMarker;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the map screens as the app does; reads the map's state; moves a device; fakes a fix. */
public abstract class MapBase extends ServerBase {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** zh_CN (addresses from the server), the permissions the screens ask for; logs in as demo, lets DeviceList
	 *  load and taps `button` of row `row`; returns the intent it starts. */
	protected static Intent fromList(int row, int button) throws Exception {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE);
		DeviceList list = Robolectric.buildActivity(DeviceList.class, login("demo", "demo2026", false)).setup().get();
		ListView lv = list.findViewById(R.id.listView);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		lv.getAdapter().getView(row, null, lv).findViewById(button).performClick();
		return shadowOf(list).getNextStartedActivity();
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

	/** The device reports a new fix: its latest position moves. */
	protected void move(int device, double lat, double lng) throws Exception {
		List<?> pos = get(((Map<?, ?>) get(server, "devices")).get(device), "pos");
		Object p = pos.get(pos.size() - 1);
		get(p, "lat");
		Field f = p.getClass().getDeclaredField("lat");
		f.setAccessible(true);
		f.setDouble(p, lat);
		f = p.getClass().getDeclaredField("lng");
		f.setAccessible(true);
		f.setDouble(p, lng);
	}

	/** The link in the text the screen hands to the share chooser. */
	protected static String sharedLink(Activity a) throws Exception {
		String text = ((Intent) waitForStart(a).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		return text.substring(text.indexOf("http"));
	}

	protected static int httpStatus(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	private static long fixTime;

	/** The phone's own location. */
	protected static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setElapsedRealtimeNanos(fixTime += 2_000_000_000L); // fixes 2 s apart (the map asks for 1 s)
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
