/*
 * Foreground service that polls GetWarnList for the current UserId every 30 seconds from its first
 * start command until it is destroyed. Each answer's alarm ids are remembered in a set for the
 * life of the service, so a poll only notifies for ids it has not seen. Sound and vibration come
 * from the AppData flags read at each answer. Before API 26 they are set on the notification
 * itself. From API 26 they are set on a notification channel, with one channel per combination.
 */
package com.fw.gps.TrackIn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the user's alarms (devices outside their fence) every 30 s while started, and raises one
 * notification per alarm not seen before when AlarmAlert is on.
 */
public class Alert extends Service implements WebService.WebServiceListener {
	private final Handler handler = new Handler();
	/**
	 * Alarm ids seen since the service was created; it only grows, and the notification ids are
	 * taken from its size.
	 */
	private final Set<String> seen = new HashSet<String>();
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			WebService sw = new WebService(Alert.this, 0, false, "GetWarnList", true);
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("UserID", AppData.GetInstance(Alert.this).getUserId());
			props.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
			sw.addWebServiceListener(Alert.this);
			sw.SyncGet(props);
			// The runnable schedules itself again on every run, whatever the answer, so the poll
			// continues until removeCallbacks in onStartCommand or onDestroy.
			handler.postDelayed(this, 30000);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = builder("watch", R.string.alert_watch, NotificationManager.IMPORTANCE_MIN, 0)
				.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.alert_watch)).build();
		if (Build.VERSION.SDK_INT >= 29) {
			startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(1, notification);
		}
		// Removing the pending run first keeps repeated start commands from running two poll
		// loops; the direct run() then polls at once.
		handler.removeCallbacks(poll);
		poll.run();
		// START_STICKY lets the system restart the service after killing it, which starts the
		// polling again.
		return START_STICKY;
	}

	@Override
	public void onWebServiceReceive(String method, int id, String response) {
		try {
			JSONArray arr = new JSONObject(response).getJSONArray("arr");
			AppData data = AppData.GetInstance(this);
			// Bitmask of the default flags, e.g. sound and vibration both on gives DEFAULT_SOUND |
			// DEFAULT_VIBRATE.
			int defaults = (data.getAlertSound() ? Notification.DEFAULT_SOUND : 0)
					| (data.getAlertVibration() ? Notification.DEFAULT_VIBRATE : 0);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject alarm = arr.getJSONObject(i);
				// seen.add runs before the AlarmAlert check, so alarms that arrive while alerts
				// are off are recorded and never notified later.
				if (!seen.add(alarm.getString("id")) || !data.getAlarmAlert()) {
					continue;
				}
				// The channel id carries the defaults value, so each sound and vibration
				// combination gets its own channel. The notification id is seen.size() + 1, which
				// is at least 2 after the add, so it never replaces foreground notification 1.
				Notification notification = builder("alarm" + defaults, R.string.alarms, NotificationManager.IMPORTANCE_HIGH, defaults)
						.setContentTitle(getString(R.string.fence_exit, alarm.getString("deviceName")))
						.setContentText(alarm.getString("time")).setAutoCancel(true).build();
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(seen.size() + 1, notification);
			}
		} catch (JSONException e) {
			// no answer, or state 3001
			e.printStackTrace();
		}
	}

	/** From API 26 sound and vibration belong to the channel: one channel per combination. */
	private Notification.Builder builder(String channel, int name, int importance, int defaults) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel c = new NotificationChannel(channel, getString(name), importance);
			if ((defaults & Notification.DEFAULT_SOUND) == 0) {
				// The default channel sound would otherwise play even with sound turned off.
				c.setSound(null, null);
			}
			c.enableVibration((defaults & Notification.DEFAULT_VIBRATE) != 0);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(c);
			builder = new Notification.Builder(this, channel);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(R.mipmap.ic_launcher).setDefaults(defaults);
	}

	@Override
	public void onDestroy() {
		// Stops the poll loop, which would otherwise keep running on the handler after the service
		// is gone.
		handler.removeCallbacks(poll);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
