/*
 * Shows a one-button notice dialog whose message includes the stored SIM expiry time, formatted as
 * a date.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.fw.gps.TrackIn.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Warns that the selected device's SIM card expires. */
public class SIMTIPS {
	private final Activity activity;

	public SIMTIPS(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		// Formats in the device's default time zone as year-month-day.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(
				AppData.GetInstance(activity).getSimExpireTime()));
		new AlertDialog.Builder(activity).setTitle(R.string.notice)
				.setMessage(activity.getString(R.string.sim_expire_tips, date))
				.setPositiveButton(R.string.confirm, null).show();
	}
}
