/*
 * Tests of fleet management screens reached from the demo account's DeviceList: adding a device,
 * switching to a sub-user, editing device details and the parking and temperature reports. The
 * list field holds the DeviceList controller opened by deviceList(), and rows() and tap() read it,
 * so each test calls deviceList() (directly or through report()) before using them. Screens that a
 * tap starts are built from the started intent through the next helper, and server-side effects
 * are checked by reading the lists again.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.DeviceList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** AddDevice, UserList and DeviceInfo, and the parking and temperature reports. */
public class ManageTest extends ServerBase {
	/**
	 * Set by deviceList(); rows() and tap() would throw a NullPointerException if they were called
	 * before it.
	 */
	private ActivityController<DeviceList> list;

	private DeviceList deviceList() throws Exception {
		list = openDeviceList();
		return list.get();
	}

	private List<String> rows() {
		ListView lv = list.get().findViewById(R.id.listView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_name)).getText().toString());
		return names;
	}

	/** Taps a button of a DeviceList row and opens the screen it starts. */
	private Activity tap(int row, int button) throws Exception {
		ListView lv = list.get().findViewById(R.id.listView);
		// The click goes to a button in a freshly built row view, which works only if the adapter
		// attaches its listeners in getView.
		lv.getAdapter().getView(row, null, lv).findViewById(button).performClick();
		return next(list.get()).get();
	}

	private static void click(ListView lv, int position) {
		// The position is used as the id as well, matching how the tests click rows elsewhere.
		lv.performItemClick(null, position, position);
	}

	@Test
	public void addedDeviceShowsInList() throws Exception {
		// btn_left opens the add-device screen.
		deviceList().findViewById(R.id.btn_left).performClick();
		Activity add = next(list.get()).get();
		((EditText) add.findViewById(R.id.et_sn)).setText("868120000000109");
		((EditText) add.findViewById(R.id.et_name)).setText("Van 9");
		add.findViewById(R.id.btn_save).performClick();
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The result is handed back to DeviceList by hand, with the intent that started the add
		// screen, so the list reloads and shows the new name.
		shadowOf(list.get()).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
		waitFor(() -> rows().contains("Van 9"));
	}

	@Test
	public void unknownOrOwnedNumberRefused() throws Exception {
		deviceList().findViewById(R.id.btn_left).performClick();
		Activity add = next(list.get()).get();
		((EditText) add.findViewById(R.id.et_sn)).setText("868120000000999");
		add.findViewById(R.id.btn_save).performClick();
		waitForToast(R.string.device_notexist);
		((EditText) add.findViewById(R.id.et_sn)).setText("868120000000106");
		add.findViewById(R.id.btn_save).performClick();
		waitForToast(R.string.device_owned);
		assertFalse(add.isFinishing());
	}

	/** The UserList that this screen opened, once it lists that many users. */
	private static Activity users(Activity from, int count) throws Exception {
		Activity users = next(from).get();
		ListView lv = users.findViewById(R.id.lv);
		// The users load asynchronously, so the helper polls until the adapter holds the expected
		// count.
		waitFor(() -> lv.getAdapter().getCount() == count);
		return users;
	}

	/** Picks fleet2 in the UserList that this screen opened. */
	private static void pickFleet2(Activity from) throws Exception {
		Activity users = users(from, 2);
		// fleet2 is at position 1 of demo's two users, and picking a user finishes the UserList.
		click(users.findViewById(R.id.lv), 1);
		assertTrue(users.isFinishing());
	}

	@Test
	public void anotherSignInListsOnlyItsOwnUsers() throws Exception {
		deviceList().findViewById(R.id.btn_user).performClick();
		users(list.get(), 2);
		// fleet2 signs in as a user, not as a device; its user list has only one entry.
		DeviceList sub = Robolectric.buildActivity(DeviceList.class, login("fleet2", "fleet2026", false)).setup().get();
		sub.findViewById(R.id.btn_user).performClick();
		users(sub, 1);
	}

	@Test
	public void subUserFromDeviceList() throws Exception {
		deviceList().findViewById(R.id.btn_user).performClick();
		pickFleet2(list.get());
		// The switch to fleet2 takes effect on resume, when the list is reloaded to show only Car
		// 6 under the title fleet2.
		list.pause().resume();
		waitFor(() -> rows().equals(Arrays.asList("Car 6")));
		assertEquals("fleet2", ((TextView) list.get().findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void subUserFromMonitoring() throws Exception {
		deviceList();
		Activity more = tap(0, R.id.ll_more);
		// Position 1 of More opens the Monitoring map, and its name panel fills once the devices
		// have loaded.
		click(more.findViewById(R.id.lv), 1);
		ActivityController<Activity> map = next(more);
		TextView name = map.get().findViewById(R.id.tv_name);
		waitFor(() -> name.length() > 0);
		map.get().findViewById(R.id.ib_user).performClick();
		pickFleet2(map.get());
		// After a pause and resume the panel shows fleet2's only device, Car 6.
		map.pause().resume();
		waitFor(() -> name.getText().toString().equals("Car 6"));
		map.pause();
	}

	@Test
	public void editedDriverKept() throws Exception {
		deviceList();
		Activity info = tap(0, R.id.ll_detail);
		EditText driver = info.findViewById(R.id.et_driver);
		waitFor(() -> driver.getText().toString().equals("Anna Berg"));
		driver.setText("Cleo Vos");
		info.findViewById(R.id.btn_save).performClick();
		waitForToast(R.string.saveSucess);
		// The device info screen is opened again from the list, so the new driver can only come
		// back from the server.
		EditText again = tap(0, R.id.ll_detail).findViewById(R.id.et_driver);
		waitFor(() -> again.getText().toString().equals("Cleo Vos"));
	}

	@Test
	public void plateOfAnotherDeviceRefused() throws Exception {
		deviceList();
		Activity info = tap(0, R.id.ll_detail);
		EditText plate = info.findViewById(R.id.et_plate);
		waitFor(() -> plate.length() > 0);
		// A plate the fixture data gives to another device has to be refused with carno_exists.
		plate.setText("CAR-102");
		info.findViewById(R.id.btn_save).performClick();
		waitForToast(R.string.carno_exists);
	}

	/** Opens a report of Van 1 as the app does: its row's More, Report, then that report's row. */
	private Activity report(int row) throws Exception {
		deviceList();
		Activity more = tap(0, R.id.ll_more);
		// Position 0 of More opens Report; the row passed in picks the report, with 0 for parking
		// and 2 for temperature.
		click(more.findViewById(R.id.lv), 0);
		Activity report = next(more).get();
		click(report.findViewById(R.id.lv), row);
		return next(report).get();
	}

	/** Searches the default range, two days ago, and waits for rows. */
	private static ListAdapter search(Activity report) throws Exception {
		report.findViewById(R.id.btn_search).performClick();
		// The adapter is taken once and kept, so later checks see the same object empty after a
		// device switch.
		ListAdapter rows = ((ListView) report.findViewById(R.id.lv)).getAdapter();
		waitFor(() -> rows.getCount() > 0);
		return rows;
	}

	@Test
	public void parkingRowsAndDeviceSwitchClearsThem() throws Exception {
		Activity parking = report(0);
		ListAdapter rows = search(parking);
		assertEquals(3, rows.getCount());
		// Each parking row holds the time, the duration and then latitude and longitude, separated
		// by newlines; a stay of 130 minutes is shown as "2h 10min".
		assertTrue(((String) rows.getItem(0)).endsWith(" 07:40:00\nDuration: 30min\n52.3889, 4.8378"));
		assertTrue(((String) rows.getItem(2)).contains(" 09:50:00\nDuration: 2h 10min"));
		parking.findViewById(R.id.rl_device).performClick();
		// rl_device opens a device picker dialog, and position 1 switches to Car 2, which empties
		// the rows until the next search.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.lv), 1);
		assertEquals(0, rows.getCount());
		assertEquals("Car 2", ((TextView) parking.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void temperatureRowsOrNoResult() throws Exception {
		Activity temperature = report(2);
		ListAdapter rows = search(temperature);
		assertEquals(10, rows.getCount());
		assertTrue(((String) rows.getItem(0)).endsWith(" 07:40:00\n4.0 °C"));
		temperature.findViewById(R.id.rl_device).performClick();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.lv), 1);
		// Car 2 has no temperature data on the server, so the search ends with the no_result
		// toast.
		temperature.findViewById(R.id.btn_search).performClick();
		waitForToast(R.string.no_result);
	}

	/** Sets a report's start or end to that many days before today and searches. */
	private static void setDay(Activity report, int field, int daysAgo) {
		// pickDay sets the chosen date field to that many days before today.
		pickDay(report, field, daysAgo);
		report.findViewById(R.id.btn_search).performClick();
	}

	@Test
	public void badRangeRefused() throws Exception {
		Activity parking = report(0);
		// An end three days back is before the default start two days back, so the range is
		// refused as out of order.
		setDay(parking, R.id.ll_end, 3);
		assertEquals(string(R.string.select_right_time), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A start 11 days back makes the range longer than the screen allows, which gives the
		// temperature-limit message.
		setDay(parking, R.id.ll_start, 11);
		assertEquals(string(R.string.report_temperature_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
