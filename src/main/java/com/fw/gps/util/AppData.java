/*
 * Reads and writes one private SharedPreferences file named "AppData", with a typed getter and
 * setter per key. Getters return "" for strings, 0 for numbers and false for flags when a key was
 * never written. Every setter commits through apply(). The login state, the chosen user and
 * device, the alert switches and the session key used by WebService all live here.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and session, over SharedPreferences. Strings default to "", numbers to
 * 0 and flags to false.
 */
public class AppData {
	private final SharedPreferences sp;

	/**
	 * The application context is used, so an instance kept by a service or dialog does not hold on
	 * to an Activity.
	 */
	private AppData(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new wrapper on every call; the data is shared because each wrapper opens the same
	 * named preferences file.
	 */
	public static AppData GetInstance(Context context) {
		return new AppData(context);
	}

	public String getLoginName() {
		return sp.getString("LoginName", "");
	}

	public void setLoginName(String value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a get straight after a set already sees the new value.
		sp.edit().putString("LoginName", value).apply();
	}

	public String getUserPass() {
		return sp.getString("UserPass", "");
	}

	public void setUserPass(String value) {
		sp.edit().putString("UserPass", value).apply();
	}

	public String getTimeZone() {
		return sp.getString("TimeZone", "");
	}

	public void setTimeZone(String value) {
		sp.edit().putString("TimeZone", value).apply();
	}

	/**
	 * WebService sends this value as the Key parameter on calls made with withKey.
	 */
	public String getkey2018() {
		return sp.getString("key2018", "");
	}

	public void setkey2018(String value) {
		sp.edit().putString("key2018", value).apply();
	}

	public String getSelectedDeviceName() {
		return sp.getString("SelectedDeviceName", "");
	}

	public void setSelectedDeviceName(String value) {
		sp.edit().putString("SelectedDeviceName", value).apply();
	}

	public String getCommand() {
		return sp.getString("Command", "");
	}

	public void setCommand(String value) {
		sp.edit().putString("Command", value).apply();
	}

	public String getUserName() {
		return sp.getString("UserName", "");
	}

	public void setUserName(String value) {
		sp.edit().putString("UserName", value).apply();
	}

	public void setRiskUrl(String value) {
		sp.edit().putString("RiskUrl", value).apply();
	}

	public String getPushId() {
		return sp.getString("PushId", "");
	}

	public String getPushType() {
		return sp.getString("PushType", "");
	}

	public String getSelectedModelName() {
		return sp.getString("SelectedModelName", "");
	}

	public String getUnit() {
		return sp.getString("Unit", "");
	}

	public String getsensorName() {
		return sp.getString("sensorName", "");
	}

	public String getBluetoothaddress() {
		return sp.getString("Bluetoothaddress", "");
	}

	/**
	 * The user whose devices and alarms are requested; UserList sets it when a user is tapped, and
	 * it is 0 until then.
	 */
	public int getUserId() {
		return sp.getInt("UserId", 0);
	}

	public void setUserId(int value) {
		sp.edit().putInt("UserId", value).apply();
	}

	/**
	 * The user id that UserList sends when fetching the user list; it is read separately from
	 * UserId, which a tap in that list changes.
	 */
	public int getOUserId() {
		return sp.getInt("OUserId", 0);
	}

	public void setOUserId(int value) {
		sp.edit().putInt("OUserId", value).apply();
	}

	public int getLoginType() {
		return sp.getInt("LoginType", 0);
	}

	public void setLoginType(int value) {
		sp.edit().putInt("LoginType", value).apply();
	}

	public int getSelectedDevice() {
		return sp.getInt("SelectedDevice", 0);
	}

	public void setSelectedDevice(int value) {
		sp.edit().putInt("SelectedDevice", value).apply();
	}

	public int getSelectedDeviceIcon() {
		return sp.getInt("SelectedDeviceIcon", 0);
	}

	public void setSelectedDeviceIcon(int value) {
		sp.edit().putInt("SelectedDeviceIcon", value).apply();
	}

	public int getSelectedDeviceModel() {
		return sp.getInt("SelectedDeviceModel", 0);
	}

	public void setSelectedDeviceModel(int value) {
		sp.edit().putInt("SelectedDeviceModel", value).apply();
	}

	public int getSIMWarningCode() {
		return sp.getInt("SIMWarningCode", 0);
	}

	public void setSIMWarningCode(int value) {
		sp.edit().putInt("SIMWarningCode", value).apply();
	}

	public int getislanya() {
		return sp.getInt("islanya", 0);
	}

	public void setislanya(int value) {
		sp.edit().putInt("islanya", value).apply();
	}

	public void setnew201710(int value) {
		sp.edit().putInt("new201710", value).apply();
	}

	public void setnew201803(int value) {
		sp.edit().putInt("new201803", value).apply();
	}

	/**
	 * A time in milliseconds, which SIMTIPS turns into a Date; it is 0 when the key was never
	 * written.
	 */
	public long getSimExpireTime() {
		return sp.getLong("SimExpireTime", 0);
	}

	public void setSimExpireTime(long value) {
		sp.edit().putLong("SimExpireTime", value).apply();
	}

	/**
	 * Alert checks this switch on each poll answer; while it is false, new alarms are recorded as
	 * seen but not notified.
	 */
	public boolean getAlarmAlert() {
		return sp.getBoolean("AlarmAlert", false);
	}

	public void setAlarmAlert(boolean value) {
		sp.edit().putBoolean("AlarmAlert", value).apply();
	}

	public boolean getAlertSound() {
		return sp.getBoolean("AlertSound", false);
	}

	public void setAlertSound(boolean value) {
		sp.edit().putBoolean("AlertSound", value).apply();
	}

	public boolean getAlertVibration() {
		return sp.getBoolean("AlertVibration", false);
	}

	public void setAlertVibration(boolean value) {
		sp.edit().putBoolean("AlertVibration", value).apply();
	}

	public void setBaoyang(boolean value) {
		sp.edit().putBoolean("Baoyang", value).apply();
	}

	public void setHasRisk(boolean value) {
		sp.edit().putBoolean("HasRisk", value).apply();
	}

	public void setIsPay(boolean value) {
		sp.edit().putBoolean("IsPay", value).apply();
	}

	public void setIsXM(boolean value) {
		sp.edit().putBoolean("IsXM", value).apply();
	}

	public void setLogin(boolean value) {
		sp.edit().putBoolean("Login", value).apply();
	}
}
