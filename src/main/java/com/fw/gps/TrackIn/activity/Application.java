package com.fw.gps.TrackIn.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide state: the app's name, the cached user list, the last device list and the open
 * screens.
 */
public class Application extends android.app.Application {
	public static String App = "TrackIn";
	public static List<JSONObject> UserList = new ArrayList<>();
	public static Map<Integer, JSONObject> UserMap = new HashMap<>();
	private static JSONArray deviceListArray;
	private static Application instance;
	private final List<Activity> activities = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// A new process starts with empty caches; DeviceList loads the device list when it is null.
		UserList = new ArrayList<>();
		UserMap = new HashMap<>();
		deviceListArray = null;
	}

	public static Application getInstance() {
		return instance;
	}

	/** The "arr" of the last GetDeviceList answer, or null before the first one. */
	public static JSONArray GetDeviceListArray() {
		return deviceListArray;
	}

	public static void SetDeviceListArray(JSONArray array, String result) {
		deviceListArray = array;
	}

	void addActivity(Activity activity) {
		activities.add(activity);
	}

	void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** Finishes every open screen. */
	public void finishAll() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}
}
