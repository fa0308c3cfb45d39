/*
 * Walks through the Monitoring map of the demo account from start to finish: markers and
 * countdown, cycling the selected device, refresh, following the phone, fitting everything in
 * view, zoom limits, map type, the user switch and exiting. The test opens Monitoring the way the
 * app does, from the More screen of the Car 2 row, and checks map state through MapBase's
 * reflection helpers. Positions of the phone come from fix, which simulates GPS fixes and idles
 * the main looper.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.More;
import com.fw.gps.TrackIn.activity.Monitoring;
import com.fw.map.FMapView;
import com.fw.map.FMarker;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MonitoringTest extends MapBase {
	@Test
	public void monitoring() throws Exception {
		// DeviceList row "Car 2" -> More -> Monitoring
		More more = Robolectric.buildActivity(More.class, fromList(1, R.id.ll_more)).setup().get();
		((ListView) more.findViewById(R.id.lv)).performItemClick(null, 1, 1);
		ActivityController<Monitoring> c = Robolectric.buildActivity(Monitoring.class, shadowOf(more).getNextStartedActivity()).setup();
		Monitoring m = c.get();
		FMapView map = map(m);
		// Opening Monitoring also starts the Alert service.
		assertEquals(".service.Alert", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getShortClassName());
		// a marker per device with a position, all in view; the countdown counts
		waitFor(() -> ((List<?>) get(map, "markers")).size() == 4);
		assertInside(map, marker(m, "101").getPostion(), marker(m, "103").getPostion(), marker(m, "105").getPostion());
		waitFor(() -> text(m, R.id.textView_timeout).equals("Refresh in 14 s"));

		// the device button starts at the selected device, then cycles
		assertDevice(m, "102 Car 2 Dam Square", R.color.status_still);
		assertEquals(16, map.getMapStatus().getZoom(), 0);
		assertDevice(m, "103 Truck 3 Central Station", R.color.status_offline);
		assertDevice(m, "105 Tag 5 Dam Square", R.color.status_offline);
		assertDevice(m, "101 Van 1 Central Station", R.color.status_move);

		// refresh: the device has moved, the map follows it
		server.move(101, 52.38, 4.91);
		click(m, R.id.button_refresh);
		waitFor(() -> marker(m, "101").getPostion().getLat() == 52.38);
		assertCenter(map, 52.38, 4.91);

		// follow me, my distance to the device
		fix(52.36, 4.9);
		click(m, R.id.cb_person);
		assertCenter(map, 52.36, 4.9);
		fix(52.35, 4.9);
		assertCenter(map, 52.35, 4.9);
		// With the device at 52.38, 4.91 and the phone at 52.35, 4.9 the offsets are about 3.34 km
		// north and 0.68 km east, which gives 3.41km.
		assertEquals("3.41km", text(m, R.id.tv_distance));
		// Following the phone has to survive a pause and resume, so the next fix still moves the
		// centre.
		c.pause().resume();
		fix(52.34, 4.9);
		assertCenter(map, 52.34, 4.9);

		// btn_dp fits the phone and every marker into the view.
		click(m, R.id.btn_dp);
		assertInside(map, FMapView.getYWLatLon(52.35, 4.9), marker(m, "101").getPostion(), marker(m, "102").getPostion(),
				marker(m, "103").getPostion(), marker(m, "105").getPostion());

		// zoom buttons stop at the limits
		for (int i = 0; i < 20; i++)
			click(m, R.id.button_zoomin);
		// Twenty presses reach the limit of 19, where the zoom-in button is disabled; zooming back
		// out to 3 disables zoom-out and enables zoom-in again.
		assertFalse(m.findViewById(R.id.button_zoomin).isEnabled());
		assertEquals(19, map.getMapStatus().getZoom(), 0);
		for (int i = 0; i < 20; i++)
			click(m, R.id.button_zoomout);
		assertFalse(m.findViewById(R.id.button_zoomout).isEnabled());
		assertTrue(m.findViewById(R.id.button_zoomin).isEnabled());
		assertEquals(3, map.getMapStatus().getZoom(), 0);

		click(m, R.id.checkBox_maptype, R.id.ib_user);
		// After the map-type checkbox is tapped, the map's mapMode reads 2.
		assertEquals(2, (int) get(map, "mapMode"));
		assertEquals(".activity.UserList", started(m));
		// Back shows an exit dialog; after the positive button, clicking with no ids only idles
		// the main looper, which lets the activity finish.
		back(m).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(m);
		assertTrue(m.isFinishing());
		c.pause();
	}

	/** Presses the device button: "id name address" in the panel, pop and centre on the marker. */
	private static void assertDevice(Monitoring m, String device, int color) throws Exception {
		click(m, R.id.btn_device);
		// The split is limited to two parts, so the name and address keep their own spaces.
		String[] s = device.split(" ", 2);
		FMarker marker = marker(m, s[0]);
		assertSame(marker, get(map(m), "popMarker"));
		assertCenter(map(m), marker.getPostion().getLat(), marker.getPostion().getLon());
		assertEquals(m.getColor(color), ((TextView) m.findViewById(R.id.tv_name)).getCurrentTextColor());
		// The address can arrive after the marker is selected, so the panel text is polled.
		waitFor(() -> s[1].equals(text(m, R.id.tv_name, R.id.tv_address)));
	}
}
