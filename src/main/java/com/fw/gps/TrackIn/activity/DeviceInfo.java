/*
 * Loads the selected device's details with GetDetails when the screen opens. The answer fills the
 * six fields and sets icon, glLbs and glWifi aside; save then sends all of them with
 * UpdateDetails. The two requests share only these fields, so a save carries whatever the last
 * GetDetails answer left plus the user's edits. Each JSON answer's state chooses a toast.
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

/** The selected device's details, editable and saved as DeviceTracking saves them. */
public class DeviceInfo extends BActivity {
	private EditText et_name, et_iccid, et_sim, et_plate, et_driver, et_contact;
	// Not shown here; sent back as GetDetails gave them.
	private String icon, glLbs, glWifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);
		et_name = (EditText) findViewById(R.id.et_name);
		et_iccid = (EditText) findViewById(R.id.et_iccid);
		et_sim = (EditText) findViewById(R.id.et_sim);
		et_plate = (EditText) findViewById(R.id.et_plate);
		et_driver = (EditText) findViewById(R.id.et_driver);
		et_contact = (EditText) findViewById(R.id.et_contact);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDetails();
			}
		});
		getDetails();
	}

	private void getDetails() {
		WebService ws = new WebService(this, 0, true, "GetDetails");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		// The session time zone that Login stored from the login answer.
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String method, int id, String result) {
				try {
					JSONObject json = new JSONObject(result);
					// Any non-zero state leaves the fields and the three hidden values as they
					// were.
					if (json.getInt("state") != 0) {
						Toast.makeText(DeviceInfo.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
						return;
					}
					// getString throws on a missing key, which skips the remaining fields; fields
					// already set keep their new text.
					et_name.setText(json.getString("deviceName"));
					et_iccid.setText(json.getString("iccid"));
					et_sim.setText(json.getString("simNo"));
					et_plate.setText(json.getString("plateNo"));
					et_driver.setText(json.getString("driverName"));
					et_contact.setText(json.getString("contactNo"));
					glLbs = json.getString("glLbs");
					glWifi = json.getString("glWifi");
					icon = json.getString("icon");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		ws.SyncGet(params);
	}

	private void updateDetails() {
		WebService ws = new WebService(this, 0, true, "UpdateDetails");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		// These three hold what GetDetails returned; before a successful GetDetails they are still
		// null.
		params.put("DeviceIcon", icon);
		// Text fields are sent as typed, without trimming.
		params.put("DeviceName", et_name.getText().toString());
		params.put("ICCID", et_iccid.getText().toString());
		params.put("SimNo", et_sim.getText().toString());
		params.put("PlateNo", et_plate.getText().toString());
		params.put("DriverName", et_driver.getText().toString());
		params.put("ContactNo", et_contact.getText().toString());
		params.put("GlLBS", glLbs);
		params.put("GlWIFI", glWifi);
		ws.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String method, int id, String result) {
				try {
					int state = new JSONObject(result).getInt("state");
					// Success here is state 2005, not 0 as in GetDetails; 2003 is the only other
					// code with its own message.
					if (state == 2005) {
						Toast.makeText(DeviceInfo.this, R.string.saveSucess, Toast.LENGTH_LONG).show();
					} else if (state == 2003) {
						Toast.makeText(DeviceInfo.this, R.string.carno_exists, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(DeviceInfo.this, R.string.savefailed, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		ws.SyncGet(params);
	}
}
