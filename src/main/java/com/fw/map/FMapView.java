/*
 * A fragment that keeps the map state: centre, zoom clamped to 3 to 19, type and mode, the traffic
 * flag, the marker and line lists, and at most one pop marker. Every change calls redraw, which
 * invalidates the MapCanvas. Changes of centre or zoom go through moveTo, which also posts one
 * status callback per burst of moves. The canvas places each point with Web Mercator relative to
 * the centre, draws the overlays and the pop, and sends taps to the pop or marker listeners. Own
 * location runs only while location is enabled and the fragment is resumed.
 */
package com.fw.map;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's map. A stand-in for a map SDK's drawing: the map state and logic (centre, zoom, Web
 * Mercator projection with 256 px tiles, overlays, pop, taps, own location, geocoding) are real,
 * but the map is drawn on a plain view of its own without tiles: a background colour by map mode,
 * the lines, the marker images turned by their angle, and the pop as a simple text bubble.
 */
public class FMapView extends Fragment implements IFMapView {

	/**
	 * Every zoom passed to moveTo is clamped into this range.
	 */
	private static final float MIN_ZOOM = 3, MAX_ZOOM = 19;
	/**
	 * toY clamps latitudes to ±MAX_LAT so the Mercator logarithm stays finite at the poles.
	 */
	private static final double MAX_LAT = 85.05112878;

	/**
	 * The centre in the same coordinates as FLatLon.getLat/getLon, which are the WGS-84 ones.
	 */
	private double centerLat, centerLon;
	/**
	 * Fractional zooms are allowed; worldSize uses 2^zoom directly.
	 */
	private float zoom = 12;
	/**
	 * Only mapMode changes the drawing (2 draws the dark background); mapType is just stored and
	 * returned.
	 */
	private int mapType = 1, mapMode = 1;
	private boolean traffic;
	private final List<FMarker> markers = new ArrayList<FMarker>();
	private final List<FPolygon> polygons = new ArrayList<FPolygon>();
	/**
	 * The only marker showing a pop; hiddenPop, removeAll and removing that marker (or one with
	 * its overlay id) clear it.
	 */
	private FMarker popMarker;

	private OnFMapLoadedListener loadedListener;
	private OnFMapStatusChangedListener statusListener;
	private OnFMyLocationListener myLocationListener;
	private OnPopClickListener popClickListener;
	private OnGeocodeListener geocodeListener;

	/**
	 * loaded turns true once, the first time a canvas gets a size; myLocationEnabled and resumed
	 * must both be true for location updates.
	 */
	private boolean loaded, myLocationEnabled, resumed;
	private LocationManager locationManager;
	/**
	 * Non-null exactly while updates are registered; startLocation uses it to avoid registering
	 * twice.
	 */
	private LocationListener locationListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null before onCreateView and after onDestroyView; redraw and getMapStatus check for that.
	 */
	private MapCanvas canvas;

	public static FMapView newInstance() {
		return new FMapView();
	}

	/** The coordinate type the server is told (MapType). */
	public static String getYWCoorType() {
		return "Google";
	}

	/** The map point for WGS-84 coordinates. */
	public static FLatLon getYWLatLon(double lat, double lng) {
		// No conversion: the map works in the coordinates it is given.
		return new FLatLon(lat, lng);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new canvas comes with each view, so its bitmap cache starts empty each time; the map
		// state stays in the fragment's fields.
		canvas = new MapCanvas(getActivity());
		canvas.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return canvas;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		canvas = null;
	}

	// The screens call onResume/onPause themselves too, so both are safe to repeat.
	@Override
	public void onResume() {
		super.onResume();
		// Set before startLocation, which returns early while resumed is false.
		resumed = true;
		startLocation();
	}

	@Override
	public void onPause() {
		// Cleared first so that a startLocation arriving later cannot register again while paused.
		resumed = false;
		stopLocation();
		super.onPause();
	}

	public void setOnFMapLoadedListener(OnFMapLoadedListener listener) {
		loadedListener = listener;
	}

	public void setOnFMapStatusChangedListener(OnFMapStatusChangedListener listener) {
		statusListener = listener;
	}

	public void setOnFMyLocationListener(OnFMyLocationListener listener) {
		myLocationListener = listener;
	}

	public void setOnPopClickListener(OnPopClickListener listener) {
		popClickListener = listener;
	}

	public void setOnGeocodeListener(OnGeocodeListener listener) {
		geocodeListener = listener;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/** Centre, zoom and the visible corners (equal to the centre while the view has no size). */
	public FMapStatus getMapStatus() {
		FMapStatus ms = new FMapStatus();
		FLatLon center = new FLatLon(centerLat, centerLon);
		ms.setCenter(center);
		ms.setZoom(zoom);
		ms.southwest = center;
		ms.northeast = center;
		if (canvas != null && canvas.getWidth() > 0 && canvas.getHeight() > 0) {
			// Example: zoom 1 gives size 512 and a centre of 0,0 gives cx = cy = 256. For a 200 x
			// 100 view, the southwest longitude is toLon(156, 512) = -70.3125.
			double size = worldSize(zoom), cx = toX(centerLon, size), cy = toY(centerLat, size);
			double w = canvas.getWidth() / 2.0, h = canvas.getHeight() / 2.0;
			// The southwest corner is below and to the left of the centre: screen y grows
			// southwards, so its latitude comes from cy + h.
			ms.southwest = new FLatLon(toLat(cy + h, size), toLon(cx - w, size));
			ms.northeast = new FLatLon(toLat(cy - h, size), toLon(cx + w, size));
		}
		return ms;
	}

	/** Takes the centre and the zoom of ms where they are set. */
	public void setMapStatus(FMapStatus ms) {
		if (ms == null)
			return;
		double lat = centerLat, lon = centerLon;
		if (ms.getCenter() != null) {
			lat = ms.getCenter().getLat();
			lon = ms.getCenter().getLon();
		}
		// A NaN zoom (never set) keeps the current zoom; a null centre keeps the current centre.
		moveTo(lat, lon, Float.isNaN(ms.getZoom()) ? zoom : ms.getZoom());
	}

	public void setZoom(float zoom) {
		moveTo(centerLat, centerLon, zoom);
	}

	/** Centres on the points and takes the largest zoom at which all of them fit. */
	public void showAll(List<FLatLon> points) {
		if (points == null)
			return;
		// Starting from the extremes, the first non-null point sets all four bounds.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (FLatLon p : points) {
			if (p == null)
				continue;
			// Projected at zoom 0 (a 256 px world), so the scale below maps straight to a zoom.
			double x = toX(p.getLon(), 256), y = toY(p.getLat(), 256);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// Still inverted means the list had no non-null points, and the view is left as it is.
		if (minX > maxX)
			return;
		// Assumed size while the canvas is missing or not laid out yet.
		int w = 480, h = 800;
		if (canvas != null && canvas.getWidth() > 0 && canvas.getHeight() > 0) {
			w = canvas.getWidth();
			h = canvas.getHeight();
		}
		// 10% margin on each side.
		double scale = Math.min(w * 0.8 / Math.max(maxX - minX, 1e-9), h * 0.8 / Math.max(maxY - minY, 1e-9));
		// At zoom z pixel distances are 2^z times those at zoom 0, so zoom = log2(scale). For
		// example, a 10 px span at zoom 0 in a 480 px wide view gives 384 / 10 = 38.4, about zoom
		// 5.26. A single point's tiny span gives a huge scale, which moveTo clamps to 19.
		moveTo(toLat((minY + maxY) / 2, 256), toLon((minX + maxX) / 2, 256), (float) (Math.log(scale) / Math.log(2)));
	}

	/** Adds the marker, or replaces the one with the same overlay id. */
	public void setMarker(FMarker marker) {
		if (marker == null)
			return;
		// A match, by the same object or the same non-null overlay id, is replaced in place, so
		// the marker keeps its drawing order.
		int i = indexOf(markers, marker);
		if (i >= 0)
			markers.set(i, marker);
		else
			markers.add(marker);
		redraw();
	}

	public void removeMarker(FMarker marker) {
		if (marker == null)
			return;
		int i = indexOf(markers, marker);
		if (i >= 0)
			markers.remove(i);
		// The pop is cleared when it belongs to the removed marker or to one with the same id,
		// even if no marker in the list matched.
		if (popMarker != null && (popMarker == marker || (marker.getOverlayId() != null && marker.getOverlayId().equals(popMarker.getOverlayId()))))
			popMarker = null;
		redraw();
	}

	/** Adds the line, or replaces the same one (same object or same overlay id). */
	public void setPolygon(FPolygon polygon) {
		if (polygon == null)
			return;
		int i = indexOf(polygons, polygon);
		if (i >= 0)
			polygons.set(i, polygon);
		else
			polygons.add(polygon);
		redraw();
	}

	public void removePolygon(FPolygon polygon) {
		if (polygon == null)
			return;
		int i = indexOf(polygons, polygon);
		if (i >= 0)
			polygons.remove(i);
		redraw();
	}

	/** Drops every marker, line and the pop. */
	public void removeAll() {
		markers.clear();
		polygons.clear();
		popMarker = null;
		redraw();
	}

	public void showPop(FMarker marker) {
		popMarker = marker;
		redraw();
	}

	public void hiddenPop() {
		popMarker = null;
		redraw();
	}

	/** type is kept as given; mode 1 normal, 2 satellite picks the background. */
	public void setMapType(int type, int mode) {
		mapType = type;
		mapMode = mode;
		redraw();
	}

	public int getMapType() {
		return mapType;
	}

	/** Kept; drawn as a small label only. */
	public void setTrafficEnabled(boolean enabled) {
		traffic = enabled;
		redraw();
	}

	/** Own location from the device's location providers, while resumed and permitted. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		// Enabling only asks; startLocation still needs the fragment resumed and a location
		// permission.
		if (enabled)
			startLocation();
		else
			stopLocation();
	}

	/** Looks the address up off the main thread; OnGeocode gets it, or "" when there is none. */
	public void getGeocode(final FLatLon location) {
		// Taken on the calling thread, because getActivity() may be null by the time the worker
		// thread runs.
		final Context context = getActivity() == null ? null : getActivity().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = "";
				try {
					if (context != null && Geocoder.isPresent()) {
						// Geocoder can block on the network, hence the worker thread; only the
						// first address line of the first result is used.
						List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getWGS84Lat(), location.getWGS84Lon(), 1);
						if (list != null && list.size() > 0 && list.get(0).getAddressLine(0) != null)
							address = list.get(0).getAddressLine(0);
					}
				} catch (Exception e) {
					// Any failure, such as no network or no geocoder service, reports "" like a
					// point without an address.
					address = "";
				}
				final String result = address;
				// The listener is read when the posted runnable runs on the main thread, so the
				// latest one set gets the result.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (geocodeListener != null)
							geocodeListener.OnGeocode(result);
					}
				});
			}
		}).start();
	}

	// Clamps the zoom; redraws and tells the status listener only when something changed.
	private void moveTo(double lat, double lon, float z) {
		// Clamping happens before the comparison, so zooming in beyond 19 while already at 19
		// counts as no change.
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		// An exact match of the new position changes nothing: no redraw and no status callback.
		if (lat == centerLat && lon == centerLon && z == zoom)
			return;
		centerLat = lat;
		centerLon = lon;
		zoom = z;
		redraw();
		// Removing the pending callback before posting merges a burst of moves into one call that
		// reports the final state.
		handler.removeCallbacks(statusChanged);
		handler.post(statusChanged);
	}

	// Told after the move, as a map SDK does, once per burst of moves.
	private final Runnable statusChanged = new Runnable() {
		@Override
		public void run() {
			if (statusListener != null)
				statusListener.OnFMapStatusChanged(getMapStatus());
		}
	};

	private void redraw() {
		if (canvas != null)
			canvas.invalidate();
	}

	private static int indexOf(List<? extends FOverlay> list, FOverlay overlay) {
		for (int i = 0; i < list.size(); i++) {
			FOverlay o = list.get(i);
			// Overlays with a null id match only themselves; with an id, any overlay carrying an
			// equal id matches.
			if (o == overlay || (overlay.getOverlayId() != null && overlay.getOverlayId().equals(o.getOverlayId())))
				return i;
		}
		return -1;
	}

	private void startLocation() {
		Activity activity = getActivity();
		if (!myLocationEnabled || !resumed || activity == null || locationListener != null)
			return;
		// Either the fine or the coarse permission is enough; with neither granted, nothing is
		// registered.
		if (activity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
				&& activity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
			return;
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return;
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				deliver(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		Location last = null;
		// Each provider that exists is registered; of their last known fixes the newest is kept.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!locationManager.getAllProviders().contains(provider))
				continue;
			try {
				// At most one update per second with no distance filter, delivered on the main
				// looper.
				locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			} catch (SecurityException e) {
				// only coarse permission: no GPS
			} catch (IllegalArgumentException e) {
				// provider gone
			}
		}
		// The newest cached fix is handed over at once, so the listener has a position before the
		// first live update.
		if (last != null)
			deliver(last);
	}

	private void stopLocation() {
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
		// Cleared in every case so the next startLocation can register again.
		locationListener = null;
	}

	private void deliver(Location location) {
		if (location != null && myLocationListener != null)
			myLocationListener.onReceiveLocation(new FLatLon(location.getLatitude(), location.getLongitude()));
	}

	// Web Mercator: world pixel coordinates for a world of size pixels (256 * 2^zoom).
	private static double worldSize(float z) {
		// Example: zoom 12 gives 256 * 4096 = 1,048,576 px across the world.
		return 256 * Math.pow(2, z);
	}

	private static double toX(double lon, double size) {
		// Longitude -180 maps to 0 and 180 maps to size, linearly.
		return (lon + 180) / 360 * size;
	}

	private static double toY(double lat, double size) {
		double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
		// Latitude 0 gives s = 0 and y = size / 2; y falls towards the north edge at 0.
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
	}

	private static double toLon(double x, double size) {
		return x / size * 360 - 180;
	}

	private static double toLat(double y, double size) {
		// Inverse of toY, so toLat(toY(lat, size), size) returns lat inside ±MAX_LAT.
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
	}

	/** The plain drawing of the map, and its taps. */
	private class MapCanvas extends View {

		/**
		 * Decoded images by resource id; failed decodes are cached as null and not retried.
		 */
		private final HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
		private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float d;
		private RectF popRect;

		MapCanvas(Context context) {
			super(context);
			// Sizes below are given in dp and multiplied by the screen density.
			d = getResources().getDisplayMetrics().density;
			line.setStyle(Paint.Style.STROKE);
			line.setStrokeCap(Paint.Cap.ROUND);
			line.setStrokeJoin(Paint.Join.ROUND);
			text.setTextSize(12 * d);
			text.setColor(Color.BLACK);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// loaded is a fragment field, so the loaded listener is told only for the first canvas
			// that gets a size.
			if (w > 0 && h > 0 && !loaded) {
				loaded = true;
				// Posted so the listener runs after the current layout pass, when getMapStatus can
				// already see the size.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loadedListener != null)
							loadedListener.OnFMapLoaded();
					}
				});
			}
		}

		@Override
		protected void onDraw(Canvas c) {
			c.drawColor(mapMode == 2 ? Color.rgb(52, 70, 56) : Color.rgb(238, 234, 226));
			if (traffic)
				c.drawText("traffic", 8 * d, 16 * d, text);
			for (FPolygon polygon : polygons) {
				// A line needs at least two entries; null points inside are skipped, and the first
				// non-null point starts the path.
				if (polygon.points == null || polygon.points.size() < 2)
					continue;
				Path path = new Path();
				boolean first = true;
				for (FLatLon p : polygon.points) {
					if (p == null)
						continue;
					float[] s = screen(p);
					if (first)
						path.moveTo(s[0], s[1]);
					else
						path.lineTo(s[0], s[1]);
					first = false;
				}
				line.setColor(polygon.color);
				// The line width is in dp.
				line.setStrokeWidth(polygon.width * d);
				c.drawPath(path, line);
			}
			for (FMarker m : markers) {
				if (m.postion == null)
					continue;
				float[] s = screen(m.postion);
				Bitmap b = bitmap(m.drawable);
				c.save();
				// Rotates around the marker's centre; save/restore keeps the turn from affecting
				// the later markers and the pop.
				c.rotate(m.angle, s[0], s[1]);
				if (b != null) {
					c.drawBitmap(b, s[0] - b.getWidth() / 2f, s[1] - b.getHeight() / 2f, null);
				} else {
					// Without a bitmap the marker is a 6 dp dot, the same half size that
					// markerRect uses for its hit box.
					fill.setColor(Color.rgb(0, 120, 215));
					c.drawCircle(s[0], s[1], 6 * d, fill);
				}
				c.restore();
			}
			// Reset every frame so taps only hit the bubble from the latest drawing.
			popRect = null;
			if (popMarker != null && popMarker.postion != null) {
				List<String> lines = popLines(popMarker);
				float lh = 16 * d, pad = 6 * d, tw = 0;
				for (String l : lines)
					tw = Math.max(tw, text.measureText(l));
				RectF r = markerRect(popMarker);
				float x = r.centerX(), bottom = r.top - 4 * d;
				// The bubble sits 4 dp above the marker box, centred on it. Its height is lines *
				// 16 dp plus two paddings: three lines at density 1 give 48 + 12 = 60 px.
				popRect = new RectF(x - tw / 2 - pad, bottom - lines.size() * lh - 2 * pad, x + tw / 2 + pad, bottom);
				fill.setColor(Color.WHITE);
				c.drawRoundRect(popRect, 4 * d, 4 * d, fill);
				for (int i = 0; i < lines.size(); i++)
					c.drawText(lines.get(i), popRect.left + pad, popRect.top + pad + (i + 1) * lh - 4 * d, text);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP)
				tap(event.getX(), event.getY());
			// Returning true keeps the gesture's later events coming, so ACTION_UP arrives here.
			return true;
		}

		// A tap on the pop, else on the topmost marker that has a click listener.
		private void tap(float x, float y) {
			// The pop is checked before the markers because it is drawn on top of them.
			if (popMarker != null && popRect != null && popRect.contains(x, y)) {
				if (popClickListener != null)
					popClickListener.OnPopClick(popMarker);
				return;
			}
			// Checked from the end of the list because later markers are drawn over earlier ones.
			for (int i = markers.size() - 1; i >= 0; i--) {
				FMarker m = markers.get(i);
				if (m.clickListener != null && m.postion != null && markerRect(m).contains(x, y)) {
					m.clickListener.OnMarkerClick(m);
					return;
				}
			}
		}

		// name, status text, speed, time, address
		private List<String> popLines(FMarker m) {
			List<String> lines = new ArrayList<String>();
			Pop p = m.pop;
			// With Pop data the lines are name, status, speed and time; otherwise only the title.
			// The address always comes last.
			if (p != null) {
				addLine(lines, p.name);
				addLine(lines, p.strStatus);
				addLine(lines, p.speed + " km/h");
				addLine(lines, p.time);
			} else {
				addLine(lines, m.title);
			}
			addLine(lines, m.address);
			return lines;
		}

		private void addLine(List<String> lines, String s) {
			// Null or empty texts add no line, so the bubble only grows for present values.
			if (s != null && s.length() > 0)
				lines.add(s);
		}

		private RectF markerRect(FMarker m) {
			float[] s = screen(m.postion);
			Bitmap b = bitmap(m.drawable);
			// The hit box is the unrotated bitmap size centred on the point, even when the marker
			// is drawn turned.
			float hw = b == null ? 6 * d : b.getWidth() / 2f, hh = b == null ? 6 * d : b.getHeight() / 2f;
			return new RectF(s[0] - hw, s[1] - hh, s[0] + hw, s[1] + hh);
		}

		private float[] screen(FLatLon p) {
			double size = worldSize(zoom);
			// A point's offset from the centre at the current zoom, shifted by half the view size,
			// so the centre lands in the middle of the view.
			return new float[] { (float) (getWidth() / 2.0 + toX(p.getLon(), size) - toX(centerLon, size)),
					(float) (getHeight() / 2.0 + toY(p.getLat(), size) - toY(centerLat, size)) };
		}

		private Bitmap bitmap(int resId) {
			// 0 means the marker has no image, and it is drawn as a dot.
			if (resId == 0)
				return null;
			if (!bitmaps.containsKey(resId)) {
				Bitmap b = null;
				try {
					// decodeResource returns null for resources that are not bitmaps; that null is
					// cached like a failure.
					b = BitmapFactory.decodeResource(getResources(), resId);
				} catch (Exception e) {
					b = null;
				}
				bitmaps.put(resId, b);
			}
			return bitmaps.get(resId);
		}
	}
}
