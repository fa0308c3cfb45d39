/*
 * Tests of the sign-in screen and the screens one tap away from it: refused credentials, a device
 * signing in to its own tracking, registration, Tips, the More menu and the device search dialog.
 * Each test builds its activity with Robolectric and then checks the intent that activity started
 * with Robolectric's shadow, usually by its full class name. Selections made through a device
 * sign-in or the search are checked in AppData, which the screens share.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fw.gps.TrackIn.activity.DeviceList;
import com.fw.gps.TrackIn.activity.DeviceSearch;
import com.fw.gps.TrackIn.activity.DeviceTracking;
import com.fw.gps.TrackIn.activity.Login;
import com.fw.gps.TrackIn.activity.Monitoring;
import com.fw.gps.TrackIn.activity.More;
import com.fw.gps.TrackIn.activity.Reg;
import com.fw.gps.TrackIn.activity.Report;
import com.fw.gps.TrackIn.activity.Tips;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends ServerBase {
	/**
	 * Gives the full class name, which differs from MapBase.started, where the short name is used.
	 */
	private static String opened(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editText_UserName)).setText("demo");
		((EditText) login.findViewById(R.id.editText_Password)).setText("demo2025");
		login.findViewById(R.id.button_Login).performClick();
		waitForToast(R.string.username_or_password_error);
		// A refused sign-in starts nothing, so the next started activity is null.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aDeviceSignsInToItsTrackingAndBackAsksToExit() throws Exception {
		// The login helper returns the intent the sign-in starts; a device sign-in has to target
		// DeviceTracking.
		Intent intent = login("868120000000101", "123456", true);
		assertEquals(DeviceTracking.class.getName(), opened(intent));
		AppData data = AppData.GetInstance(RuntimeEnvironment.getApplication());
		// A device sign-in also selects that device in AppData, with its id, name and model.
		assertEquals(101, data.getSelectedDevice());
		assertEquals("Van 1", data.getSelectedDeviceName());
		assertEquals(51, data.getSelectedDeviceModel());
		DeviceTracking tracking = Robolectric.buildActivity(DeviceTracking.class, intent).setup().get();
		back(tracking);
	}

	@Test
	public void registerLeadsToRegAndTipsToTheList() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.button_Reg).performClick();
		assertEquals(Reg.class.getName(), opened(shadowOf(login).getNextStartedActivity()));
		Tips tips = Robolectric.buildActivity(Tips.class).setup().get();
		tips.findViewById(R.id.button_Confirm).performClick();
		assertEquals(DeviceList.class.getName(), opened(shadowOf(tips).getNextStartedActivity()));
	}

	@Test
	public void moreOpensReportsAndTheMap() throws Exception {
		// Row 1 of the device list with its More button gives the intent that builds More.
		More more = Robolectric.buildActivity(More.class, tapRow(openDeviceList().get(), 1, R.id.ll_more)).setup().get();
		ListView lv = (ListView) more.findViewById(R.id.lv);
		// performItemClick takes a null view, a position and an id; position 0 opens Report and
		// position 1 opens Monitoring.
		lv.performItemClick(null, 0, 0);
		assertEquals(Report.class.getName(), opened(shadowOf(more).getNextStartedActivity()));
		lv.performItemClick(null, 1, 1);
		assertEquals(Monitoring.class.getName(), opened(shadowOf(more).getNextStartedActivity()));
	}

	/** Taps search on the device list and opens the search screen it starts. */
	private static Activity openSearch() throws Exception {
		DeviceList list = openDeviceList().get();
		list.findViewById(R.id.btn_search).performClick();
		// The search screen is built from the intent that the list started.
		return Robolectric.buildActivity(DeviceSearch.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	@Test
	public void closingTheSearchWithoutAPickReturnsToTheList() throws Exception {
		Activity search = openSearch();
		// Backing out of the search dialog without a pick has to finish the search activity.
		ShadowDialog.getLatestDialog().onBackPressed();
		waitFor(search::isFinishing);
	}

	@Test
	public void searchOpensTrackingOfThePickedDevice() throws Exception {
		Activity search = openSearch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_search)).setText("Truck");
		ListView lv = (ListView) dialog.findViewById(R.id.lv);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertEquals(DeviceTracking.class.getName(), opened(shadowOf(search).getNextStartedActivity()));
		AppData data = AppData.GetInstance(search);
		// Picking that row selects device 103 in AppData before DeviceTracking is started.
		assertEquals(103, data.getSelectedDevice());
		assertEquals("Truck 3", data.getSelectedDeviceName());
	}
}
