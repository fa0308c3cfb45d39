/*
 * Robolectric tests of the single-device tracking screen, opened from a DeviceList row or by a
 * device's own sign-in against the test server. The first test checks how the map follows the
 * device, the phone or both, and how polling moves the marker. The second checks the Car 2 menu,
 * link sharing, the LBS and Wi-Fi switches and the sign-in repeated on resume. Map state that has
 * no getter (pop marker, lines) is read through MapBase's reflective get, and each test pauses its
 * controller at the end.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.DeviceTracking;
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
		// Row 0 of the demo account's list is Van 1 (id 101), so the screen opens on marker
		// "marker_101".
		ActivityController<DeviceTracking> c = Robolectric.buildActivity(DeviceTracking.class, fromList(0, R.id.ll_tracking)).setup();
		DeviceTracking t = c.get();
		FMapView map = map(t);
		// The name and address are loaded asynchronously, so the test polls until the two texts,
		// joined by a space, read as expected.
		waitFor(() -> text(t, R.id.tv_name, R.id.tv_address).equals("Van 1 Central Station"));
		FMarker marker = marker(t, "marker_101");
		assertSame(marker, get(map, "popMarker"));
		assertEquals(t.getColor(R.color.status_move), ((TextView) t.findViewById(R.id.tv_name)).getCurrentTextColor());
		assertCenter(map, 52.3785, 4.8995);
		assertEquals(16, map.getMapStatus().getZoom(), 0);

		// distance to me; modes me, both (blue line), device
		fix(52.3685, 4.8995);
		// The fix is 0.01° of latitude south of the device, and 0.01 × about 111.2 km per degree
		// gives 1.11km.
		assertEquals("1.11km", text(t, R.id.tv_distance));
		click(t, R.id.cb_person);
		assertCenter(map, 52.3685, 4.8995);
		click(t, R.id.cb_dp);
		assertEquals(View.VISIBLE, t.findViewById(R.id.tv_distance1).getVisibility());
		// The blue line is expected to start at the device's latitude 52.3785 and run to the
		// phone.
		assertLine(map, Color.rgb(0, 153, 252), 52.3785);
		assertInside(map, marker.getPostion(), FMapView.getYWLatLon(52.3685, 4.8995));
		// Going back to device-only mode removes that line, so the polygon list is empty again and
		// the centre returns to the device.
		click(t, R.id.cb_device);
		assertEquals(0, ((List<?>) get(map, "polygons")).size());
		assertCenter(map, 52.3785, 4.8995);

		// the 5 s poll moves the marker and draws a green segment from where it was
		server.move(101, 52.38, 4.91);
		waitFor(() -> marker.getPostion().getLat() == 52.38);
		// The green segment starts at the old latitude 52.3785, so it is drawn from the previous
		// position, not the new one.
		assertLine(map, Color.rgb(0, 255, 51), 52.3785);
		assertCenter(map, 52.38, 4.91);

		// Zooming out and then refreshing brings the zoom back to 16, so refresh also restores the
		// default zoom.
		click(t, R.id.button_zoomout, R.id.button_refresh);
		waitFor(() -> map.getMapStatus().getZoom() == 16);
		click(t, R.id.btn_nav);
		assertEquals("geo:52.38,4.91?q=52.38,4.91", shadowOf(t).getNextStartedActivity().getDataString());
		c.pause();
	}

	@Test
	public void shareSwitchesMenuAndSession() throws Exception {
		// Row 1 is Car 2, whose SIM expiry makes the screen show a warning dialog while it is set
		// up.
		ActivityController<DeviceTracking> c = Robolectric.buildActivity(DeviceTracking.class, fromList(1, R.id.ll_tracking)).setup();
		DeviceTracking t = c.get();
		// Car 2's SIM expires in 10 days
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(LocalDate.now().plusDays(10).toString())));

		// the menu; Car 2 (model 150) takes commands through Setting
		String opened = "";
		// Each click starts one activity; started() takes the next started intent, so the short
		// names are concatenated in click order.
		for (int id : new int[] { R.id.rl_Command, R.id.rl_History, R.id.rl_Electronic, R.id.rl_More, R.id.btn_panoview }) {
			click(t, id);
			opened += started(t);
		}
		assertEquals(".activity.Setting.activity.DeviceHistory.activity.DeviceZone.activity.More.activity.PanoViewG", opened);

		// share for two days, then stop sharing
		click(t, R.id.button_share);
		// The share dialog is the latest one shown; rbtn_d2 selects two days and btn_b confirms.
		Dialog d = ShadowDialog.getLatestDialog();
		((RadioButton) d.findViewById(R.id.rbtn_d2)).setChecked(true);
		d.findViewById(R.id.btn_b).performClick();
		// sharedLink waits for the chooser intent and cuts the text from its first "http", so the
		// link has to come last in the shared text.
		String link = sharedLink(t);
		// The test server answers the live link with 200, and after the share is cleared the same
		// link gives 404.
		assertEquals(200, httpStatus(link));
		click(t, R.id.button_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_clear).performClick();
		((MakeSureDialog) ShadowDialog.getLatestDialog()).btn_OK.performClick();
		waitForToast(R.string.delete_success);
		assertEquals(404, httpStatus(link));

		// LBS (on) and Wi-Fi (off) flip, are saved and redrawn from the server's details
		for (int id : new int[] { R.id.cb_lbs, R.id.cb_wifi }) {
			View sw = t.findViewById(id);
			// The background's resource id shows the switch state; it is read before the tap so
			// the redraw can be detected as a change.
			int before = shadowOf(sw.getBackground()).getCreatedFromResId();
			click(t, R.id.button_explain, id);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitForToast(R.string.saveSucess);
			waitFor(() -> shadowOf(sw.getBackground()).getCreatedFromResId() != before);
		}

		// a resume signs in again and keeps the new key; a changed password leads to Login
		String key = AppData.GetInstance(t).getkey2018();
		c.pause().resume();
		waitFor(() -> !AppData.GetInstance(t).getkey2018().equals(key));
		// The new key has to equal the key the server stores for the user under key 1.
		assertEquals(get(((Map<?, ?>) get(server, "users")).get(1), "key"), AppData.GetInstance(t).getkey2018());
		// Storing a different password makes the sign-in on the next resume fail, which should
		// show the note and open Login.
		AppData.GetInstance(t).setUserPass("changed");
		c.pause().resume();
		waitForToast(R.string.pwd_change_note);
		assertEquals(".activity.Login", waitForStart(t).getComponent().getShortClassName());
		c.pause();
	}

	@Test
	public void deviceLogin() throws Exception {
		// Signs in as device 868120000000103 (Truck 3) with the device flag, which lands directly
		// on the tracking screen.
		ActivityController<DeviceTracking> c = Robolectric.buildActivity(DeviceTracking.class, login("868120000000103", "123456", true)).setup();
		click(c.get(), R.id.rl_Tracking);
		waitForToast(R.string.device_offline);
		back(c.get());
		c.pause();
	}

	/** The map holds a line of that colour starting at that latitude. */
	private static void assertLine(FMapView map, int color, double lat) throws Exception {
		// Only the first point's latitude and the colour are compared, with exact equality, so the
		// expected latitude has to match the stored point exactly.
		for (Object p : (List<?>) get(map, "polygons"))
			if ((int) get(p, "color") == color && ((List<FLatLon>) get(p, "points")).get(0).getLat() == lat)
				return;
		fail("no line");
	}
}
