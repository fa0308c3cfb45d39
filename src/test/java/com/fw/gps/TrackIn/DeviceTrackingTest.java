package com.fw.gps.TrackIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.DeviceHistory;
import com.fw.gps.TrackIn.activity.DeviceTracking;
import com.fw.gps.TrackIn.activity.DeviceZone;
import com.fw.gps.TrackIn.activity.Login;
import com.fw.gps.TrackIn.activity.More;
import com.fw.gps.TrackIn.activity.PanoViewG;
import com.fw.gps.TrackIn.activity.Setting;
import com.fw.gps.util.AppData;
import com.fw.gps.view.MakeSureDialog;
import com.fw.map.FLatLon;
import com.fw.map.FMapView;
import com.fw.map.FMarker;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DeviceTrackingTest extends MapBase {
	@Test
	public void followsTheDevice() throws Exception {
		ActivityController<DeviceTracking> c = Robolectric.buildActivity(DeviceTracking.class, fromList(0, R.id.ll_tracking)).setup();
		DeviceTracking t = c.get();
		FMapView map = map(t);
		TextView name = t.findViewById(R.id.tv_name);
		waitFor(() -> "Central Station".equals(((TextView) t.findViewById(R.id.tv_address)).getText().toString()));
		FMarker marker = marker(t, "marker_101");
		assertSame(marker, get(map, "popMarker"));
		assertCenter(map, 52.3785, 4.8995);
		assertEquals(16, map.getMapStatus().getZoom(), 0);
		assertEquals("Van 1", name.getText().toString());
		assertEquals(t.getColor(R.color.status_move), name.getCurrentTextColor());

		// distance to me; me / both (blue line) / device modes
		fix(52.3685, 4.8995);
		assertEquals("1.11km", ((TextView) t.findViewById(R.id.tv_distance)).getText().toString());
		t.findViewById(R.id.cb_person).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertCenter(map, 52.3685, 4.8995);
		t.findViewById(R.id.cb_dp).performClick();
		assertEquals(View.VISIBLE, t.findViewById(R.id.tv_distance1).getVisibility());
		assertLine(map, Color.rgb(0, 153, 252), marker.getPostion());
		MonitoringTest.assertInside(map, marker.getPostion(), FMapView.getYWLatLon(52.3685, 4.8995));
		t.findViewById(R.id.cb_device).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((List<?>) get(map, "polygons")).size());
		assertCenter(map, 52.3785, 4.8995);

		// the 5 s poll moves the marker and draws a green segment
		move(101, 52.3800, 4.9100);
		waitFor(() -> marker.getPostion().getLat() == 52.38);
		assertLine(map, Color.rgb(0, 255, 51), FMapView.getYWLatLon(52.3785, 4.8995));
		assertCenter(map, 52.38, 4.91);

		// refresh zooms back in
		t.findViewById(R.id.button_zoomout).performClick();
		t.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> map.getMapStatus().getZoom() == 16);

		t.findViewById(R.id.btn_nav).performClick();
		assertEquals("geo:52.38,4.91?q=52.38,4.91", shadowOf(t).getNextStartedActivity().getDataString());
		c.pause();
	}

	@Test
	public void shareSwitchesMenuAndSession() throws Exception {
		ActivityController<DeviceTracking> c = Robolectric.buildActivity(DeviceTracking.class, fromList(1, R.id.ll_tracking)).setup();
		DeviceTracking t = c.get();
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(LocalDate.now().plusDays(10).toString())));

		// menu (Car 2 is a model 150: commands through Setting)
		Object[][] menu = { { R.id.rl_Command, Setting.class }, { R.id.rl_History, DeviceHistory.class },
				{ R.id.rl_Electronic, DeviceZone.class }, { R.id.rl_More, More.class }, { R.id.btn_panoview, PanoViewG.class } };
		for (Object[] item : menu) {
			t.findViewById((Integer) item[0]).performClick();
			assertEquals(((Class<?>) item[1]).getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		}

		// share for two days, then stop sharing
		t.findViewById(R.id.button_share).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((RadioButton) d.findViewById(R.id.rbtn_d2)).setChecked(true);
		d.findViewById(R.id.btn_b).performClick();
		String link = sharedLink(t);
		assertEquals(200, httpStatus(link));
		t.findViewById(R.id.button_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_clear).performClick();
		((MakeSureDialog) ShadowDialog.getLatestDialog()).btn_OK.performClick();
		waitForToast(R.string.delete_success);
		assertEquals(404, httpStatus(link));

		// the LBS (on) and Wi-Fi (off) switches flip, are saved and redrawn from the server
		for (int id : new int[] { R.id.cb_lbs, R.id.cb_wifi }) {
			View sw = t.findViewById(id);
			int before = shadowOf(sw.getBackground()).getCreatedFromResId();
			sw.performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitForToast(R.string.saveSucess);
			waitFor(() -> shadowOf(sw.getBackground()).getCreatedFromResId() != before);
		}

		// a resume signs in again and keeps the new key; a changed password leads to Login
		String key = AppData.GetInstance(t).getkey2018();
		c.pause().resume();
		waitFor(() -> !AppData.GetInstance(t).getkey2018().equals(key));
		assertEquals(get(((Map<?, ?>) get(server, "users")).get(1), "key"), AppData.GetInstance(t).getkey2018());
		AppData.GetInstance(t).setUserPass("changed");
		c.pause().resume();
		waitForToast(R.string.pwd_change_note);
		assertEquals(Login.class.getName(), waitForStart(t).getComponent().getClassName());
		c.pause();
	}

	@Test
	public void deviceLogin() throws Exception {
		ActivityController<DeviceTracking> c = Robolectric.buildActivity(DeviceTracking.class, login("868120000000103", "123456", true)).setup();
		DeviceTracking t = c.get();
		t.findViewById(R.id.rl_Tracking).performClick();
		waitForToast(R.string.device_offline);
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(string(R.string.sure_to_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		c.pause();
	}

	private static void assertCenter(FMapView map, double lat, double lng) {
		assertEquals(lat, map.getMapStatus().getCenter().getLat(), 1e-9);
		assertEquals(lng, map.getMapStatus().getCenter().getLon(), 1e-9);
	}

	/** The map holds a line of that colour starting at `from`. */
	private static void assertLine(FMapView map, int color, FLatLon from) throws Exception {
		for (Object p : (List<?>) get(map, "polygons"))
			if ((int) get(p, "color") == color && ((List<FLatLon>) get(p, "points")).get(0).getLat() == from.getLat())
				return;
		fail("no line");
	}
}
