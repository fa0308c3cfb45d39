package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fw.gps.TrackIn.activity.DeviceList;
import com.fw.gps.TrackIn.activity.Login;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.TrackInServer;

/** Starts the stand-in server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBase {
	protected TrackInServer server;

	@Before
	public void startServer() throws Exception {
		server = TrackInServer.start(0);
		System.setProperty("trackin.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits for a toast with that text. */
	protected static void waitForToast(int id) throws Exception {
		waitFor(() -> string(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the screen to start another one and returns its intent. */
	protected static Intent waitForStart(Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Builds and shows the screen that this one started. */
	@SuppressWarnings("unchecked")
	protected static ActivityController<Activity> next(Activity from) throws Exception {
		Intent intent = waitForStart(from);
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	/** Signs in the seeded account and opens its device list, loaded. */
	protected static ActivityController<DeviceList> openDeviceList() throws Exception {
		ActivityController<DeviceList> list = Robolectric.buildActivity(DeviceList.class, login("demo", "demo2026", false)).setup();
		ListView lv = (ListView) list.get().findViewById(R.id.listView);
		waitFor(() -> lv.getAdapter().getCount() == 5);
		return list;
	}

	/** Taps a button of a device's row, which selects the device; returns what the tap starts. */
	protected static Intent tapRow(Activity list, int row, int button) throws Exception {
		ListView lv = (ListView) list.findViewById(R.id.listView);
		lv.getAdapter().getView(row, null, lv).findViewById(button).performClick();
		return waitForStart(list);
	}

	/** Presses back and returns the exit question it asks. */
	protected static AlertDialog back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.sure_to_exit), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** Sets a date field of the screen, through its picker, to that many days before today. */
	protected static void pickDay(Activity screen, int field, int daysAgo) {
		screen.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -daysAgo);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in through the start screen; returns the intent of the screen it opens. */
	protected static Intent login(String name, String password, boolean device) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(password);
		((RadioButton) login.findViewById(R.id.rbtn_device)).setChecked(device);
		login.findViewById(R.id.button_Login).performClick();
		return waitForStart(login);
	}
}
