/*
 * Checks the mileage report for the first device of the list: its date-range warnings, the trip
 * rows with their summary row, and what happens after switching to another device. Each test signs
 * in, selects the device and then builds the report screen itself.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.ReportMileage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportMileageTest extends ServerBase {
	/**
	 * Both fields are set by open() and used by every helper.
	 */
	private ReportMileage report;
	private ListView lv;

	/** Selects Van 1 in the device list, as a tap on its row does, then opens the report. */
	private void open() throws Exception {
		// The tap only serves to select the device; the intent it starts is ignored, and the
		// report is built fresh.
		tapRow(openDeviceList().get(), 0, R.id.ll_more);
		report = Robolectric.buildActivity(ReportMileage.class).setup().get();
		lv = (ListView) report.findViewById(R.id.lv);
	}

	/**
	 * Reads the latest alert dialog right after the click; the warning appears without any wait
	 * for the server.
	 */
	private String warning() {
		report.findViewById(R.id.btn_search).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Each call builds a new row view, with no view to reuse, so the text comes straight from the
	 * adapter's data.
	 */
	private String text(int position, int id) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void refusesAStartAfterTheEndAndMoreThanSevenDays() throws Exception {
		open();
		// The end date, moved three days back, falls before the start date.
		pickDay(report, R.id.ll_end, 3);
		assertEquals(string(R.string.select_right_time), warning());
		pickDay(report, R.id.ll_end, 2);
		// A range from ten days back to two days back spans eight days, one more than the limit of
		// seven allowed.
		pickDay(report, R.id.ll_start, 10);
		assertEquals(string(R.string.report_temperature_limit), warning());
	}

	@Test
	public void listsTheTripsOfTheDayWithASummary() throws Exception {
		open();
		report.findViewById(R.id.btn_search).performClick();
		// Four rows come back. Row 0 is the summary: it starts at row 2's start time, ends at row
		// 3's end time and counts three parkings.
		waitFor(() -> lv.getAdapter().getCount() == 4);
		assertEquals("Sloterdijk Depot", text(2, R.id.tv_startAddress));
		assertEquals("Central Station", text(2, R.id.tv_endAddress));
		assertEquals("4.47km", text(2, R.id.tv_mileage));
		assertEquals("35min", text(2, R.id.tv_duration));
		// Trip rows hide their parking-time block.
		assertEquals(View.GONE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.ll_parkingTime).getVisibility());
		assertEquals("2.71km", text(3, R.id.tv_mileage));
		assertEquals("1h 20min", text(0, R.id.tv_duration));
		assertEquals("3", text(0, R.id.tv_parkingTime));
		assertEquals(text(2, R.id.tv_startTime), text(0, R.id.tv_startTime));
		assertEquals(text(3, R.id.tv_endTime), text(0, R.id.tv_endTime));
	}

	@Test
	public void anotherDeviceClearsTheRowsAndADayWithoutTripsHasNoResult() throws Exception {
		open();
		report.findViewById(R.id.btn_search).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 4);
		report.findViewById(R.id.rl_device).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		ListView devices = (ListView) search.findViewById(R.id.lv);
		// Row 3 of the device search dialog picks another device.
		devices.performItemClick(null, 3, 3);
		// Switching devices clears the old rows at once, before any new search.
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals("Bike 4", ((TextView) report.findViewById(R.id.tv_name)).getText().toString());
		ShadowToast.reset();
		report.findViewById(R.id.btn_search).performClick();
		waitForToast(R.string.no_result);
	}
}
