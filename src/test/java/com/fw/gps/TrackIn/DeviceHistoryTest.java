/*
 * Drives the DeviceHistory screen under Robolectric through one long scenario against the test
 * data: today's and yesterday's tracks, the LBS and Wi-Fi switches, seeking, address lookup, dot
 * mode, playback, sharing, a custom time range and an empty day. The steps depend on each other,
 * since each runs on the day, filters and range the earlier ones left. Every reload is detected by
 * waiting until the play seek bar's max equals the point count minus one.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.fw.gps.TrackIn.activity.DeviceHistory;
import com.fw.map.FMarker;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DeviceHistoryTest extends MapBase {
	@Test
	public void playback() throws Exception {
		ActivityController<DeviceHistory> c = Robolectric.buildActivity(DeviceHistory.class, fromList(0, R.id.ll_playback)).setup();
		DeviceHistory h = c.get();
		SeekBar play = h.findViewById(R.id.seekBar_play);
		// The bar runs from 0 to max, so 3 points give max 2.
		waitFor(() -> play.getMax() == 2); // today: 3 points
		assertEquals(View.GONE, h.findViewById(R.id.ll_after).getVisibility());
		load(h, R.id.ll_before, 8); // yesterday: parked at start and end, 3 stops
		// Ids follow the map's marker list: each parking id carries the index of its point among
		// the 9, and the moving marker comes last.
		assertEquals("[parking_0, parking_5, parking_8, marker]", markers(h));
		// The track line holds all 9 points, one more than the bar's max.
		assertEquals(9, ((List<?>) get(get(h, "polygonOverlay"), "points")).size());
		load(h, R.id.ll_after, 2);
		// Back to yesterday, so the filter and seek steps below run on its 9 points.
		load(h, R.id.ll_before, 8);
		// switches: no LBS, neither, no Wi-Fi, all
		load(h, R.id.cb_lbs, 7);
		// LBS off gives 8 points and both off give 7, so one point is LBS and one is Wi-Fi.
		load(h, R.id.cb_wifi, 6);
		load(h, R.id.cb_lbs, 7);
		load(h, R.id.cb_wifi, 8);

		// seek to the LBS point at 08:20: the panel, the address
		play.setProgress(2);
		// Progress 2 moves the marker to the third point, the LBS one; the delta of 0 demands an
		// exact latitude.
		assertEquals(52.38, ((FMarker) get(h, "marker")).getPostion().getLat(), 0);
		// The date is built from the clock as yesterday, so the expectation holds on any run day.
		assertEquals("LBS 45.0km/h 3.69km SE None 93% " + LocalDate.now().minusDays(1) + " 08:20:00",
				text(h, R.id.tv_mode, R.id.tv_speed, R.id.tv_mileage, R.id.tv_direction, R.id.tv_acc, R.id.tv_battery, R.id.tv_time));
		click(h, R.id.rl_showAddress);
		waitFor(() -> text(h, R.id.tv_address).equals("Central Station"));
		assertEquals(View.VISIBLE, h.findViewById(R.id.ll_address).getVisibility());
		click(h, R.id.cb_dot);
		// Dot mode gives every point its own marker, 9 ids in all, and the separate moving marker
		// is gone.
		assertEquals("[parking_0, marker_1, marker_2, marker_3, marker_4, parking_5, marker_6, marker_7, parking_8]", markers(h));

		// play at top speed: stops at the last point
		((SeekBar) h.findViewById(R.id.seekBar_Speed)).setProgress(5);
		click(h, R.id.checkBox_play);
		// The play box unchecks itself at the end of the track, which ends this wait.
		waitFor(() -> !((CheckBox) h.findViewById(R.id.checkBox_play)).isChecked());
		assertEquals(8, play.getProgress());
		assertEquals(52.3389, ((FMarker) get(h, "marker")).getPostion().getLat(), 0);

		// share for 1 to 240 hours; stop sharing
		click(h, R.id.button_share);
		EditText term = h.findViewById(R.id.ed_share);
		term.setText("241");
		click(h, R.id.ll_share);
		// 241 is one past the 240-hour limit, so a toast reports the value as invalid.
		waitForToast(R.string.command_invalid1);
		term.setText("24");
		click(h, R.id.ll_share);
		String link = sharedLink(h);
		assertEquals(200, httpStatus(link));
		click(h, R.id.ll_cancle);
		// Cancelling asks first; the positive button confirms.
		button(DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.delete_success);
		assertEquals(404, httpStatus(link));

		// 08:05 to 11:07: starts and ends moving
		click(h, R.id.tv_startTime);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 5);
		button(DialogInterface.BUTTON_POSITIVE);
		// Starting at 08:05 leaves 8 points (max 7); ending at 11:07 drops one more, leaving 7.
		waitFor(() -> play.getMax() == 7);
		click(h, R.id.tv_endTime);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(11, 7);
		button(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> play.getMax() == 6);
		// A range that begins and ends while moving gets start and end markers where parking ones
		// would be.
		assertEquals("[start, marker_1, marker_2, marker_3, parking_4, marker_5, end, marker]", markers(h));

		// a day without points
		click(h, R.id.tv_date);
		LocalDate day = LocalDate.now().minusDays(5);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		button(DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.no_result);
		// After the no_result toast the chosen date is still the one shown.
		assertEquals(day.toString(), text(h, R.id.tv_date));
		c.pause();
	}

	/**
	 * Clicks a control, then waits until the play bar's max equals max, that is, until max + 1
	 * points are loaded.
	 */
	private static void load(DeviceHistory h, int button, int max) throws Exception {
		click(h, button);
		waitFor(() -> ((SeekBar) h.findViewById(R.id.seekBar_play)).getMax() == max);
	}

	/**
	 * Presses the given button of the newest AlertDialog.
	 */
	private static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		click(null);
	}

	/**
	 * Returns the overlay ids from the map's markers list in stored order, such as [parking_0,
	 * marker].
	 */
	private static String markers(DeviceHistory h) throws Exception {
		List<String> ids = new ArrayList<>();
		for (FMarker m : MapBase.<List<FMarker>>get(map(h), "markers"))
			ids.add(m.getOverlayId());
		return ids.toString();
	}
}
