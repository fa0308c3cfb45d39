/*
 * Tests the screens reached from DeviceTracking against the test server: sending commands, which
 * commands are listed, fence-exit alarms raised by the Alert service, and street view. open goes
 * from a device list row to tracking, then follows the intent a button starts and builds that
 * screen from it. The fence tests save a fence, move Van 1 on the server and, after each poll,
 * collect the notifications whose channel id starts with alarm. exit records the time of the first
 * move so the time shown in the alarm can be checked.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.CommandNew;
import com.fw.gps.TrackIn.activity.DeviceTracking;
import com.fw.gps.TrackIn.activity.DeviceZone;
import com.fw.gps.TrackIn.activity.PanoViewG;
import com.fw.gps.TrackIn.activity.Setting;
import com.fw.gps.TrackIn.service.Alert;
import com.fw.gps.util.AppData;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceTest extends ServerBase {
	private final Context app = RuntimeEnvironment.getApplication();
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set just before the first move in alarmsAfterFenceExit.
	 */
	private long exit; // when Van 1 leaves its fence

	/** As demo: taps tracking on the device list's row, then the button; opens the screen started. */
	private static <T extends Activity> T open(int row, int button, Class<T> screen) throws Exception {
		// The intent from tapping the row's tracking item opens DeviceTracking.
		DeviceTracking tracking = Robolectric.buildActivity(DeviceTracking.class,
				tapRow(openDeviceList().get(), row, R.id.ll_tracking)).setup().get();
		shadowOf(tracking).clearNextStartedActivities(); // its permission request
		tracking.findViewById(button).performClick();
		Intent intent = shadowOf(tracking).getNextStartedActivity();
		// Fails here if the button started a different screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Taps the command at position, passing it as both position and id, then confirms the dialog
	 * the tap opens.
	 */
	private static void send(CommandNew screen, int position) {
		((ListView) screen.findViewById(R.id.lv)).performItemClick(null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void acceptedCommandToOnlineDeviceSucceeds() throws Exception {
		// Car 2 is model 150: its commands are on Setting.
		send(open(1, R.id.rl_Command, Setting.class), 4);
		waitForToast(R.string.command_sent);
	}

	@Test
	public void commandToOfflineDeviceSaysOffline() throws Exception {
		// Row 2 is offline, so the first command is refused.
		send(open(2, R.id.rl_Command, CommandNew.class), 0);
		waitForToast(R.string.device_offline);
	}

	@Test
	public void onlyAcceptedCommandsAreListed() throws Exception {
		ListView lv = open(0, R.id.rl_Command, CommandNew.class).findViewById(R.id.lv);
		// getCommand is a dash-separated list with one flag per entry of command_names; "1" marks
		// a command the device accepts.
		String[] flags = AppData.GetInstance(RuntimeEnvironment.getApplication()).getCommand().split("-");
		String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.command_names);
		List<String> accepted = new ArrayList<>(), listed = new ArrayList<>();
		for (int i = 0; i < flags.length; i++)
			if (flags[i].equals("1")) accepted.add(names[i]);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) listed.add((String) lv.getAdapter().getItem(i));
		assertEquals("[Stop engine, Resume engine, Arm]", listed.toString());
		// Listed names must match the accepted flags in the same order.
		assertEquals(accepted, listed);
	}

	@Test
	public void fenceExitNotifiesOnceInLocalTime() throws Exception {
		List<Notification> alarms = alarmsAfterFenceExit(true);
		// The van gets two fixes outside the fence, yet there is only one alarm.
		assertEquals(1, alarms.size());
		// The title is fence_exit with %s replaced by the device name.
		assertEquals(string(R.string.fence_exit).replace("%s", "Van 1"), alarms.get(0).extras.getString(Notification.EXTRA_TITLE));
		// the first fix outside, in the account's UTC+1
		long shown = LocalDateTime.parse(alarms.get(0).extras.getString(Notification.EXTRA_TEXT), TIME)
				.toInstant(ZoneOffset.ofHours(1)).toEpochMilli();
		// The shown time is read as UTC+1 and must lie within 5 s of exit, so a time left in UTC
		// would be an hour off.
		assertTrue(Math.abs(shown - exit) < 5000);
	}

	@Test
	public void noNotificationWhenAlarmAlertOff() throws Exception {
		// With the alert switch off, no notification appears on an alarm channel.
		assertEquals(List.of(), alarmsAfterFenceExit(false));
	}

	/**
	 * As an account in UTC+1 with the Alert service running, saves a 200 m fence around Van 1 (no
	 * alarm while it is inside); then the van drives 4 km away and on, outside. Returns the alarms
	 * after the poll that follows each fix.
	 */
	private List<Notification> alarmsAfterFenceExit(boolean alarmAlert) throws Exception {
		DeviceZone zone = open(0, R.id.rl_Electronic, DeviceZone.class);
		AppData.GetInstance(app).setAlarmAlert(alarmAlert);
		// Sets the account's offset to 1:00, the UTC+1 that the fence-exit test reads the shown
		// time in.
		AppData.GetInstance(app).setTimeZone("1:00");
		Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		// Waits until save is enabled before entering the radius.
		waitFor(() -> zone.findViewById(R.id.btn_save).isEnabled());
		((EditText) zone.findViewById(R.id.et_radius)).setText("200");
		zone.findViewById(R.id.btn_save).performClick();
		waitForToast(R.string.saveSucess);
		// While Van 1 is still inside the 200 m fence, a poll gives no alarm.
		assertEquals(List.of(), nextPoll());
		exit = System.currentTimeMillis();
		server.move(101, 52.3889, 4.8378);
		nextPoll();
		// A second fix, further east and still outside, must not raise a second alarm.
		server.move(101, 52.3880, 4.8760);
		return nextPoll();
	}

	private List<Notification> nextPoll() throws Exception {
		// Advancing the main looper 30 s lets the service's next timed poll run; the sleep gives
		// work on other threads time to finish, and idle then runs what they posted back.
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(1000);
		shadowOf(app.getMainLooper()).idle();
		List<Notification> alarms = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (n.getChannelId().startsWith("alarm")) alarms.add(n);
		return alarms;
	}

	@Test
	public void streetViewNamesDevice() throws Exception {
		TextView text = open(0, R.id.btn_panoview, PanoViewG.class).findViewById(R.id.tv_text);
		// The street view text must name the device of row 0.
		assertTrue(text.getText().toString().contains("Van 1"));
	}
}
