/*
 * Opens Report the way a user does, through a device row's More screen and its first item, then
 * checks which reports are offered. The first device gets three report rows, including
 * temperature; the second device gets two.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.fw.gps.TrackIn.activity.More;
import com.fw.gps.TrackIn.activity.Report;
import com.fw.gps.TrackIn.activity.ReportMileage;
import com.fw.gps.TrackIn.activity.ReportParking;
import com.fw.gps.TrackIn.activity.ReportTemperature;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportTest extends ServerBase {
	/** Opens Report as the app does: a device row's More, then the reports row. */
	private ListView openReport(int row) throws Exception {
		// More is built from the intent that the row tap starts, so it sees the device that the
		// tap selected.
		More more = Robolectric.buildActivity(More.class, tapRow(openDeviceList().get(), row, R.id.ll_more)).setup().get();
		ListView items = (ListView) more.findViewById(R.id.lv);
		items.performItemClick(null, 0, 0);
		Report report = Robolectric.buildActivity(Report.class, waitForStart(more)).setup().get();
		return (ListView) report.findViewById(R.id.lv);
	}

	private static String opens(ListView lv, int position) throws Exception {
		lv.performItemClick(null, position, position);
		// The list lives in the Report screen, so its context is the activity whose started
		// intents are read.
		Intent intent = waitForStart((android.app.Activity) lv.getContext());
		return intent.getComponent().getClassName();
	}

	@Test
	public void offersTemperatureOnlyForModels51And53() throws Exception {
		ListView lv = openReport(0);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(ReportParking.class.getName(), opens(lv, 0));
		assertEquals(ReportMileage.class.getName(), opens(lv, 1));
		assertEquals(ReportTemperature.class.getName(), opens(lv, 2));
		// The second device's list has no temperature row.
		assertEquals(2, openReport(1).getAdapter().getCount());
	}
}
