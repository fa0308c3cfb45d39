/*
 * Prefills the last login name and type. On login it sends the name, password, type, the phone's
 * GMT offset and the push id and channel as LoginByAndroid. State 0 clears the cached users and
 * saves credentials and alert settings into AppData. It then takes user or device fields from
 * userInfo or deviceInfo, opens DeviceList or DeviceTracking and finishes. Any other state only
 * shows an error, and the register button opens Reg instead.
 */
package com.fw.gps.TrackIn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start screen: signs in with an account (LoginType 0) or a device (LoginType 1), stores the
 * session the other screens read and opens the device list, or tracking of the device.
 */
public class Login extends BActivity implements View.OnClickListener {
	private EditText editText_UserName, editText_Password;
	private RadioButton rbtn_device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		editText_Password = (EditText) findViewById(R.id.editText_Password);
		rbtn_device = (RadioButton) findViewById(R.id.rbtn_device);
		editText_UserName.setText(AppData.GetInstance(this).getLoginName());
		rbtn_device.setChecked(AppData.GetInstance(this).getLoginType() == 1);
		findViewById(R.id.button_Login).setOnClickListener(this);
		findViewById(R.id.button_Reg).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_Reg) {
			startActivity(new Intent(this, Reg.class));
			return;
		}
		// The same offset and "h:mm" format as Reg.doLogin.
		int gmt = (Calendar.getInstance().get(Calendar.ZONE_OFFSET)
				+ Calendar.getInstance().get(Calendar.DST_OFFSET)) / (60 * 1000);
		// Captured at press time, so the answer is handled with the type chosen then, even if the
		// radio button changes before the answer arrives.
		final int loginType = rbtn_device.isChecked() ? 1 : 0;
		WebService ws = new WebService(this, 0, (String) getResources().getText(R.string.loging), "LoginByAndroid");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Name", editText_UserName.getText().toString());
		map.put("Pass", editText_Password.getText().toString());
		map.put("LoginType", loginType);
		// Hours and minutes come from integer division: -210 (UTC-3:30) gives an hour of -3 and a
		// remainder of -30, which is made positive, so "-3:30" is sent.
		map.put("GMT", gmt / 60 + ":" + String.format("%02d", Math.abs(gmt - gmt / 60 * 60)));
		map.put("LoginAPP", Application.App);
		map.put("AppID", AppData.GetInstance(this).getPushId());
		map.put("ChannelType", AppData.GetInstance(this).getPushType());
		ws.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String method, int id, String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("state") != 0) {
						Toast.makeText(Login.this, R.string.username_or_password_error, Toast.LENGTH_LONG).show();
						return;
					}
					// Caches are cleared only after a successful login, so a failed attempt leaves
					// the previous session's cache in place.
					Application.UserList = new ArrayList<>();
					Application.UserMap = new HashMap<>();
					AppData data = AppData.GetInstance(Login.this);
					data.setLoginName(editText_UserName.getText().toString());
					data.setUserPass(editText_Password.getText().toString());
					data.setLoginType(loginType);
					// The object read is userInfo for an account and deviceInfo for a device; if
					// it is missing, the exception stops the handler after the credentials are
					// saved and before any screen opens.
					JSONObject info = json.getJSONObject(loginType == 0 ? "userInfo" : "deviceInfo");
					data.setTimeZone(info.getString("timeZone"));
					data.setkey2018(info.optString("key2018"));
					// As in Reg.doLogin, no alert settings turn every alert on.
					String warnStr = info.optString("warnStr");
					// An empty warnStr becomes "1-1-1"; a shorter one such as "1" turns alerts on
					// but leaves sound and vibration off.
					String[] warn = (warnStr.length() == 0 ? "1-1-1" : warnStr).split("-");
					data.setAlarmAlert(warn[0].equals("1"));
					data.setAlertSound(warn.length > 1 && warn[1].equals("1"));
					data.setAlertVibration(warn.length > 2 && warn[2].equals("1"));
					Intent intent = new Intent();
					if (loginType == 0) {
						int userId = info.getInt("userID");
						// Another user's selected device is not kept.
						if (data.getUserId() != userId) {
							data.setSelectedDevice(0);
							data.setSelectedDeviceName(null);
						}
						data.setUserId(userId);
						data.setOUserId(userId);
						data.setUserName(null);
						intent.setClass(Login.this, DeviceList.class);
					} else {
						// A device login selects that device directly and leaves the stored user
						// id as it was.
						data.setSelectedDevice(info.getInt("deviceID"));
						data.setSelectedDeviceName(info.getString("deviceName"));
						data.setSelectedDeviceModel(info.getInt("model"));
						data.setSelectedDeviceIcon(info.getInt("icon"));
						data.setCommand(info.getString("sendCommand"));
						data.setSIMWarningCode(info.optInt("warningCode"));
						try {
							// Parsed in the phone's time zone; on failure the previous expiry
							// stays.
							data.setSimExpireTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.parse(info.getString("simExpireTime")).getTime());
						} catch (Exception e) {
							e.printStackTrace();
						}
						data.setislanya(1);
						intent.setClass(Login.this, DeviceTracking.class);
					}
					startActivity(intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		ws.SyncGet(map);
	}
}
