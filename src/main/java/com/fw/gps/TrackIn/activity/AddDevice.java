/*
 * Sends the typed serial number and name, with the signed-in user's id, as an AddDevice request.
 * The JSON state of the answer either closes the screen or shows a message. Each save press builds
 * and sends a new request, and nothing is kept between presses.
 */
package com.fw.gps.TrackIn.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Adds a device that no user owns yet to the current user, by its number. */
public class AddDevice extends BActivity {
	private EditText et_sn, et_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adddevice);
		et_sn = (EditText) findViewById(R.id.et_sn);
		et_name = (EditText) findViewById(R.id.et_name);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebService ws = new WebService(AddDevice.this, 0, true, "AddDevice", true);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("UserID", AppData.GetInstance(AddDevice.this).getUserId());
				// Trimmed so that spaces around a pasted number are not sent with it.
				params.put("SN", et_sn.getText().toString().trim());
				params.put("Name", et_name.getText().toString().trim());
				// Registered before SyncGet is called, so the answer reaches this listener.
				ws.addWebServiceListener(new WebService.WebServiceListener() {
					@Override
					public void onWebServiceReceive(String method, int id, String result) {
						try {
							int state = new JSONObject(result).getInt("state");
							// DeviceList reloads when it gets RESULT_OK.
							if (state == 0) {
								setResult(RESULT_OK);
								finish();
							} else if (state == -1) {
								Toast.makeText(AddDevice.this, R.string.device_notexist, Toast.LENGTH_LONG).show();
							} else if (state == -2) {
								Toast.makeText(AddDevice.this, R.string.device_owned, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(AddDevice.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				ws.SyncGet(params);
			}
		});
	}
}
