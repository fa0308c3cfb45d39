/*
 * Opens a VDeviceSearch dialog. When a device is chosen, its icon, model, commands, SIM warning
 * code and SIM expiry are copied from the cached device list into AppData. The screen then marks
 * the selection, opens DeviceTracking and closes; cancelling the dialog also closes it.
 */
package com.fw.gps.TrackIn.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.view.IDeviceSearch;
import com.fw.gps.view.VDeviceSearch;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/** Finds one of the user's devices by name or number and opens its tracking. */
public class DeviceSearch extends BActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new VDeviceSearch(this, new IDeviceSearch() {
			@Override
			public void onDeviceSelect(int deviceID, String deviceName) {
				AppData data = AppData.GetInstance(DeviceSearch.this);
				// The loop copies fields from the entry whose id matches; when none matches, only
				// the id and name below are set.
				JSONArray array = Application.GetDeviceListArray();
				for (int i = 0; i < array.length(); i++) {
					JSONObject device = array.optJSONObject(i);
					if (device.optInt("id") == deviceID) {
						data.setSelectedDeviceIcon(device.optInt("icon2"));
						data.setSelectedDeviceModel(device.optInt("model"));
						data.setCommand(device.optString("sendCommand"));
						data.setSIMWarningCode(device.optInt("warningCode"));
						try {
							// Parsed in the phone's default time zone; a missing or malformed
							// value is logged and the previous expiry is kept.
							data.setSimExpireTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.parse(device.getString("simExpireTime")).getTime());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				data.setSelectedDevice(deviceID);
				data.setSelectedDeviceName(deviceName);
				data.setislanya(1);
				startActivity(new Intent(DeviceSearch.this, DeviceTracking.class));
				finish();
			}
		}, R.string.search).show().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}
}
