/*
 * Shows the tip layout without a title bar; its confirm button opens the device list and closes
 * this screen.
 */
package com.fw.gps.TrackIn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fw.gps.TrackIn.R;

/** Shown once after registration: a short tip, then the device list. */
public class Tips extends BActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tips);
		findViewById(R.id.button_Confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Tips.this, DeviceList.class));
				// Closing the tip here means Back from the device list does not return to it.
				finish();
			}
		});
	}
}
