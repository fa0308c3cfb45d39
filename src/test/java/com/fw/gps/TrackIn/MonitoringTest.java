package com.fw.gps.TrackIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.More;
import com.fw.gps.TrackIn.activity.Monitoring;
import com.fw.gps.TrackIn.activity.UserList;
import com.fw.gps.TrackIn.service.Alert;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MonitoringTest extends MapBase {
	@Test
	public void monitoring() throws Exception {
		// DeviceList row "Car 2" -> More -> Monitoring
		More more = Robolectric.buildActivity(More.class, fromList(1, R.id.ll_more)).setup().get();
		((ListView) more.findViewById(R.id.lv)).performItemClick(null, 1, 1);
		ActivityController<Monitoring> c = Robolectric.buildActivity(Monitoring.class, shadowOf(more).getNextStartedActivity()).setup();
		Monitoring m = c.get();
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		FMapView map = map(m);
		TextView name = m.findViewById(R.id.tv_name), address = m.findViewById(R.id.tv_address), timeout = m.findViewById(R.id.textView_timeout);
		// one marker per device with a position; the view fits them
		waitFor(() -> ((List<?>) get(map, "markers")).size() == 4);
		assertInside(map, marker(m, "101").getPostion(), marker(m, "103").getPostion(), marker(m, "105").getPostion());
		waitFor(() -> timeout.getText().toString().equals("Refresh in 14 s"));

		// the device button starts at the selected device, then cycles
		m.findViewById(R.id.btn_device).performClick();
		assertDevice(m, "102", "Car 2", R.color.status_still, "Dam Square");
		assertEquals(16, map.getMapStatus().getZoom(), 0);
		m.findViewById(R.id.btn_device).performClick();
		assertDevice(m, "103", "Truck 3", R.color.status_offline, "Central Station");
		m.findViewById(R.id.btn_device).performClick();
		m.findViewById(R.id.btn_device).performClick();
		assertDevice(m, "101", "Van 1", R.color.status_move, "Central Station");

		// refresh picks up a new position and the map follows the device
		move(101, 52.3800, 4.9100);
		m.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> marker(m, "101").getPostion().getLat() == 52.38);
		assertEquals(4.91, map.getMapStatus().getCenter().getLon(), 1e-9);

		// follow me
		fix(52.3600, 4.9000);
		m.findViewById(R.id.cb_person).performClick();
		assertEquals(52.36, map.getMapStatus().getCenter().getLat(), 1e-9);
		fix(52.3500, 4.9000);
		assertEquals(52.35, map.getMapStatus().getCenter().getLat(), 1e-9);
		assertEquals("3.41km", ((TextView) m.findViewById(R.id.tv_distance)).getText().toString());

		// show all: every device and me in view
		m.findViewById(R.id.btn_dp).performClick();
		assertInside(map, FMapView.getYWLatLon(52.35, 4.9), marker(m, "101").getPostion(), marker(m, "102").getPostion(),
				marker(m, "103").getPostion(), marker(m, "105").getPostion());

		// zoom buttons stop at the limits
		for (int i = 0; i < 20; i++)
			m.findViewById(R.id.button_zoomin).performClick();
		assertFalse(m.findViewById(R.id.button_zoomin).isEnabled());
		assertEquals(19, map.getMapStatus().getZoom(), 0);
		for (int i = 0; i < 20; i++)
			m.findViewById(R.id.button_zoomout).performClick();
		assertFalse(m.findViewById(R.id.button_zoomout).isEnabled());
		assertTrue(m.findViewById(R.id.button_zoomin).isEnabled());
		assertEquals(3, map.getMapStatus().getZoom(), 0);

		m.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(2, (int) get(map, "mapMode"));
		m.findViewById(R.id.ib_user).performClick();
		assertEquals(UserList.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.sure_to_exit), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m.isFinishing());
		c.pause();
	}

	private static void assertDevice(Monitoring m, String id, String name, int color, String address) throws Exception {
		TextView tv = m.findViewById(R.id.tv_name);
		assertEquals(name, tv.getText().toString());
		assertEquals(m.getColor(color), tv.getCurrentTextColor());
		FMarker marker = marker(m, id);
		assertSame(marker, get(map(m), "popMarker"));
		assertEquals(marker.getPostion().getLat(), map(m).getMapStatus().getCenter().getLat(), 1e-9);
		waitFor(() -> address.equals(((TextView) m.findViewById(R.id.tv_address)).getText().toString()));
	}

	static void assertInside(FMapView map, FLatLon... points) {
		FMapStatus s = map.getMapStatus();
		for (FLatLon p : points) {
			assertTrue(p.getLat() > s.getSouthwest().getLat() && p.getLat() < s.getNortheast().getLat());
			assertTrue(p.getLon() > s.getSouthwest().getLon() && p.getLon() < s.getNortheast().getLon());
		}
	}
}
