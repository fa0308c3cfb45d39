/*
 * Shows the parking stops of one device between two chosen days. onCreate sets both days to two
 * days ago, from 00:00:00 to 23:59:59, and that start is the latest date the pickers allow. The
 * device can be switched through VDeviceSearch, which empties the current rows. search checks the
 * range and sends GetDevicesHistory. The answer's points become rows through toRow, and only
 * non-null rows are kept. Subclasses override title, icon and toRow and reuse the rest.
 */
package com.fw.gps.TrackIn.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.view.IDeviceSearch;
import com.fw.gps.view.VDeviceSearch;
import com.fw.map.FMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parking report: one row per stop of a device over the chosen days, from its history. Layout,
 * device choice and date rules are ReportMileage's. ReportTemperature changes only the title, the
 * icon and how a point becomes a row.
 */
public class ReportParking extends BActivity implements View.OnClickListener,
		WebService.WebServiceListener {
	/**
	 * Protected so that a subclass can set its own values in its field initializers, which run
	 * before onCreate and getView read them.
	 */
	protected int title = R.string.parking, icon = R.mipmap.ic_parking_report;
	private TextView tv_name, tv_start, tv_end;
	/**
	 * Backs the adapter; every change to it is followed by notifyDataSetChanged.
	 */
	private List<String> list = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private int DeviceId;
	/**
	 * Both start as the current time; onCreate moves them to the bounds of one day, and pickDate
	 * changes only their dates.
	 */
	private Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();
	/**
	 * Midnight at the start of the default day, used as the latest date either picker allows.
	 */
	private long maxTime;
	/**
	 * sdfdate shows days in the labels, while sdf sends full times in the request.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_mileage);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.rl_device).setOnClickListener(this);
		findViewById(R.id.ll_start).setOnClickListener(this);
		findViewById(R.id.ll_end).setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_end = (TextView) findViewById(R.id.tv_end);
		// As in ReportMileage: the whole day two days ago, which is also the latest day allowed.
		startCalendar.add(Calendar.DAY_OF_YEAR, -2);
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		endCalendar.add(Calendar.DAY_OF_YEAR, -2);
		endCalendar.set(Calendar.HOUR_OF_DAY, 23);
		endCalendar.set(Calendar.MINUTE, 59);
		endCalendar.set(Calendar.SECOND, 59);
		maxTime = startCalendar.getTimeInMillis();
		tv_start.setText(sdfdate.format(startCalendar.getTime()));
		tv_end.setText(sdfdate.format(endCalendar.getTime()));
		DeviceId = AppData.GetInstance(this).getSelectedDevice();
		tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());
		adapter = new ArrayAdapter<String>(this, R.layout.activity_report_list_item, R.id.tv_name, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView fills tv_name with the row text, so only the icon is set here.
				View view = super.getView(position, convertView, parent);
				((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(icon);
				return view;
			}
		};
		((ListView) findViewById(R.id.lv)).setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_search:
			search();
			break;
		case R.id.ll_start:
			pickDate(startCalendar, tv_start);
			break;
		case R.id.ll_end:
			pickDate(endCalendar, tv_end);
			break;
		case R.id.rl_device:
			new VDeviceSearch(this, new IDeviceSearch() {
				@Override
				public void onDeviceSelect(int deviceID, String deviceName) {
					// Changing the device drops the previous device's rows but keeps the dates.
					DeviceId = deviceID;
					tv_name.setText(deviceName);
					list.clear();
					adapter.notifyDataSetChanged();
				}
			}, title).show();
			break;
		}
	}

	private void pickDate(final Calendar calendar, final TextView tv) {
		DatePickerDialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Only the day changes: the start stays at 00:00:00, the end at 23:59:59.
						calendar.set(year, monthOfYear, dayOfMonth);
						tv.setText(sdfdate.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
		// Both pickers share the same cap, so neither day can be set later than the default day.
		dialog.getDatePicker().setMaxDate(maxTime);
	}

	private void search() {
		long start = startCalendar.getTimeInMillis(), end = endCalendar.getTimeInMillis();
		if (start > end) {
			alert(R.string.select_right_time);
			return;
		}
		// At most seven calendar days, as in ReportMileage.
		if ((end - start) / 86400000d > 7) {
			alert(R.string.report_temperature_limit);
			return;
		}
		WebService ws = new WebService(this, 0, true, "GetDevicesHistory", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", DeviceId);
		params.put("StartTime", sdf.format(startCalendar.getTime()));
		params.put("EndTime", sdf.format(endCalendar.getTime()));
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("ShowLBS", 0);
		params.put("MapType", FMapView.getYWCoorType());
		params.put("SelectCount", 10000);
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}

	private void alert(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.waring).setMessage(message)
				.setNegativeButton(R.string.confirm, null).show();
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Cleared first so that a failed or empty answer leaves no old rows; the adapter is
		// notified at the end in every case.
		list.clear();
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") == 0) {
				JSONArray points = json.getJSONArray("devices");
				for (int i = 0; i < points.length(); i++) {
					String row = toRow(points.getJSONObject(i));
					if (row != null) {
						list.add(row);
					}
				}
				// An answer with points but no stops also shows no_result.
				if (list.isEmpty()) {
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/** A stop point's row: when it began, how long it lasted and where; other points give none. */
	protected String toRow(JSONObject point) throws JSONException {
		// Only points with stop equal to 1 become rows.
		if (point.getInt("stop") != 1) {
			return null;
		}
		// Days and hours only when there are any, minutes always, as ReportMileage shows durations.
		int minute = point.getInt("stm");
		// For example, stm 1565 gives 1 day, 2 hours and 5 minutes, and 45 gives only 45 minutes.
		// 1440 gives 1 day, 0 hours and 0 minutes, because hours are shown whenever days are.
		int day = minute / 1440, hour = minute % 1440 / 60;
		// The row has three lines: pt as the server sends it, the duration, then lat and lng as
		// sent.
		return point.getString("pt") + "\n" + getString(R.string.duration) + " "
				+ (day > 0 ? day + getString(R.string.day) : "")
				+ (hour > 0 || day > 0 ? hour + getString(R.string.hour) : "")
				+ minute % 60 + getString(R.string.minute) + "\n"
				+ point.getString("lat") + ", " + point.getString("lng");
	}
}
