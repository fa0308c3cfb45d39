package com.fw.gps.TrackIn.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;

/**
 * Stand-in for the street view screen: street view is a renderer that isn't rebuilt here, so this
 * screen only names the selected device and says street view is not available.
 */
public class PanoViewG extends BActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.panoview);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.street_view);
		((TextView) findViewById(R.id.tv_text)).setText(getString(R.string.street_view_none, AppData.GetInstance(this).getSelectedDeviceName()));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
