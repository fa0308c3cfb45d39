/*
 * Shows the selected device on a map fragment and lets the user store a circular fence around its
 * position. On open, GetTracking places the marker, centres the map and fills lat and lng, while
 * GetGeofence fills the radius field and draws the saved fence. Save sends the parsed radius with
 * the GetTracking position as SaveGeofence and redraws the fence there on success. All three
 * answers arrive in one onWebServiceReceive, told apart by request id, and share lat, lng, radius
 * and ring.
 */
package com.fw.gps.TrackIn.activity;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofence of the selected device: the device and its fence on the map; the user sets a
 * radius around the device's position and saves it.
 */
public class DeviceZone extends BActivity implements WebService.WebServiceListener {
	/**
	 * Request ids, passed to WebService and handed back in onWebServiceReceive to tell the answers
	 * apart.
	 */
	private static final int _GetTracking = 0, _GetGeofence = 1, _SaveGeofence = 2;
	private FMapView mapView;
	private EditText et_radius;
	private FPolygon ring;
	/**
	 * The device position from GetTracking; it is 0 until that answer arrives and becomes the
	 * centre of a saved fence.
	 */
	private double lat, lng;
	/**
	 * Radius in metres, last parsed or loaded; drawFence reads it, so it must be set before each
	 * drawFence call.
	 */
	private int radius;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.geofence);
		et_radius = (EditText) findViewById(R.id.et_radius);
		mapView = FMapView.newInstance();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mapView, mapView);
		transaction.commit();
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Input such as "abc" or an empty field shows radius_invalid, sends nothing
					// and keeps the previous radius; zero or negative numbers pass this step.
					radius = Integer.parseInt(et_radius.getText().toString().trim());
				} catch (NumberFormatException e) {
					Toast.makeText(DeviceZone.this, R.string.radius_invalid, Toast.LENGTH_LONG).show();
					return;
				}
				// props() starts a fresh map holding only DeviceID, so each request gets its own
				// map.
				Map<String, Object> props = props();
				props.put("Lat", String.valueOf(lat));
				props.put("Lng", String.valueOf(lng));
				props.put("Radius", radius);
				get(_SaveGeofence, "SaveGeofence", props);
			}
		});
		Map<String, Object> props = props();
		props.put("Model", AppData.GetInstance(this).getSelectedDeviceModel());
		props.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		props.put("MapType", FMapView.getYWCoorType());
		props.put("Language", Locale.getDefault().toString());
		get(_GetTracking, "GetTracking", props);
		get(_GetGeofence, "GetGeofence", props());
	}

	private Map<String, Object> props() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		return props;
	}

	private void get(int id, String method, Map<String, Object> props) {
		WebService sw = new WebService(this, id, id == _SaveGeofence, method);
		sw.addWebServiceListener(this);
		sw.SyncGet(props);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String response) {
		try {
			JSONObject json = new JSONObject(response);
			int state = json.getInt("state");
			// Save is checked first so that a non-zero state still gives a message; for the two
			// loads, a non-zero state is ignored.
			if (id == _SaveGeofence) {
				if (state == 0) {
					Toast.makeText(this, R.string.saveSucess, Toast.LENGTH_LONG).show();
					drawFence(lat, lng);
				} else {
					Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
				}
			} else if (state == 0 && id == _GetTracking) {
				// lat and lng arrive as strings and are parsed; they are the centre used by a
				// later save.
				lat = Double.parseDouble(json.getString("lat"));
				lng = Double.parseDouble(json.getString("lng"));
				FMarker marker = new FMarker();
				marker.setType(FOverlay.Type_Marker_Circle);
				marker.setTitle(AppData.GetInstance(this).getSelectedDeviceName());
				// Only the first dash-separated number of status chooses the icon; for example, a
				// status of "2-5" passes 2.
				marker.setDrawable(CaseData.returnIconInt(0, 0, Integer.parseInt(json.getString("status").split("-")[0])));
				marker.setPostion(FMapView.getYWLatLon(lat, lng));
				mapView.setMarker(marker);
				mapView.showPop(marker);
				FMapStatus ms = new FMapStatus();
				ms.setCenter(marker.getPostion());
				ms.setZoom(15f);
				mapView.setMapStatus(ms);
				// A fence can be set only around a known position.
				findViewById(R.id.btn_save).setEnabled(true);
			} else if (state == 0) {
				// A radius of 0 or less keeps the field's text, and drawFence then draws nothing.
				radius = json.getInt("radius");
				if (radius > 0) {
					et_radius.setText(String.valueOf(radius));
				}
				// The loaded fence is drawn around the centre GetGeofence returned, which can
				// differ from the device position used by the next save.
				drawFence(Double.parseDouble(json.getString("lat")), Double.parseDouble(json.getString("lng")));
			}
		} catch (JSONException e) {
			// A load whose answer is not JSON fails with no message; only save reports it.
			if (id == _SaveGeofence) {
				Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
			}
		}
	}

	/** The fence as a closed ring of 36 points, radius metres around the centre; none at 0. */
	private void drawFence(double centerLat, double centerLng) {
		// The previous ring is removed first, so at most one fence is on the map.
		if (ring != null) {
			mapView.removePolygon(ring);
			ring = null;
		}
		if (radius <= 0) {
			return;
		}
		List<FLatLon> points = new ArrayList<FLatLon>();
		// One degree of latitude is about 111320 m, and the longitude step is widened by
		// 1/cos(latitude). For 500 m at latitude 60°, dLat is about 0.00449 and dLng about
		// 0.00898.
		double dLat = radius / 111320.0, dLng = dLat / Math.cos(Math.toRadians(centerLat));
		// i from 0 to 36 gives angles from 0° to 360° in 10° steps; the point at 360° equals the
		// first.
		for (int i = 0; i <= 36; i++) {
			double a = Math.toRadians(i * 10);
			// Cosine on latitude and sine on longitude start the ring due north of the centre and
			// move clockwise through east.
			points.add(FMapView.getYWLatLon(centerLat + dLat * Math.cos(a), centerLng + dLng * Math.sin(a)));
		}
		ring = new FPolygon();
		ring.setColor(Color.rgb(255, 64, 64));
		ring.setWitdh(3);
		ring.setPoints(points);
		mapView.setPolygon(ring);
	}
}
