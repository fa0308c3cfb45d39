/*
 * Shows the "email" and "phone" extras of the starting intent; a missing extra leaves its field
 * empty, and the back button closes the screen.
 */
package com.fw.gps.TrackIn.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.TrackIn.R;

/** The service's e-mail and phone, as Reg passes them. */
public class Contact extends BActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact);
		((TextView) findViewById(R.id.tv_email)).setText(getIntent().getStringExtra("email"));
		((TextView) findViewById(R.id.tv_phone)).setText(getIntent().getStringExtra("phone"));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
