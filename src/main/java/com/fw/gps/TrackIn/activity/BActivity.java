package com.fw.gps.TrackIn.activity;

import android.app.Activity;
import android.os.Bundle;

/** Base of the app's screens: keeps Application's list of open screens up to date. */
public class BActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		Application.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
