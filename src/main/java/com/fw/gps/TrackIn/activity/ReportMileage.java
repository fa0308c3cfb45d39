/*
 * Lets the user pick a device and a date range, asks the "GetReport" web service for a mileage
 * report, and shows the reply as a list. The range starts as the whole day two days back, and that
 * day is also the latest date either picker allows. A search press checks the range and sends the
 * request; onWebServiceReceive rebuilds the shared list of Item rows and tells MyListAdapter to
 * redraw. The rows are one summary, one separator, then one row per trip. Choosing another device,
 * in the search dialog or through onActivityResult, empties the list so old rows never show
 * against the new device.
 */
package com.fw.gps.TrackIn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.gps.view.IDeviceSearch;
import com.fw.gps.view.VDeviceSearch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportMileage extends BActivity implements View.OnClickListener,
		WebService.WebServiceListener {
	private Activity mContext;
	private TextView tv_name, tv_start, tv_end;
	private ListView lv;
	private MyListAdapter myListAdapter;
	private List<Item> list;
	/**
	 * Ends onCreate as AppData's selected device; later replaced by the search dialog or by
	 * onActivityResult, and sent as "DeviceID" in each request.
	 */
	private int DeviceId;
	private Date startTime, endTime;
	/**
	 * The date pickers change only year, month and day here, so each calendar keeps the time of
	 * day set in onCreate: 00:00:00 for the start and 23:59:59 for the end.
	 */
	private Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar
			.getInstance();
	/**
	 * Latest date either picker accepts: 00:00:00 on the day two days back.
	 */
	private Date maxTime;
	/**
	 * sdfdate fills the two date labels; sdf, which adds the time of day, formats the times sent
	 * to the service.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_mileage);
		mContext = this;
		list = new LinkedList<ReportMileage.Item>();
		Intent intent = getIntent();
		DeviceId = intent.getIntExtra("DeviceID", -1);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_end = (TextView) findViewById(R.id.tv_end);
		findViewById(R.id.rl_device).setOnClickListener(this);
		findViewById(R.id.ll_start).setOnClickListener(this);
		findViewById(R.id.ll_end).setOnClickListener(this);
		// Today's bounds, from midnight to 23:59:59, before both are moved back two days below.
		startTime = new Date();
		startTime.setHours(0);
		startTime.setMinutes(0);
		startTime.setSeconds(0);
		endTime = new Date();
		endTime.setHours(23);
		endTime.setMinutes(59);
		endTime.setSeconds(59);

		startCalendar.setTime(startTime);
		// Moves both bounds back two days, so run on day D the range becomes D-2 00:00:00 to D-2
		// 23:59:59.
		startCalendar.add(Calendar.DAY_OF_YEAR, -2);
		endCalendar.setTime(endTime);
		endCalendar.add(Calendar.DAY_OF_YEAR, -2);
		startTime = startCalendar.getTime();
		endTime = endCalendar.getTime();
		// Copied from the start calendar before any picker changes it, so the limit stays fixed
		// while the screen is open.
		maxTime = startCalendar.getTime();
		tv_start.setText(sdfdate.format(startTime));
		tv_end.setText(sdfdate.format(endTime));
		DeviceId = AppData.GetInstance(this).getSelectedDevice();
		tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());
		lv = (ListView) findViewById(R.id.lv);
		myListAdapter = new MyListAdapter(this);
		lv.setAdapter(myListAdapter);
		lv.setCacheColorHint(0);
		lv.setTextFilterEnabled(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_search:
			// Rejects a range that ends before it starts, such as a start date picked later than
			// the end date.
			if (startTime.after(endTime)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
						.setTitle(R.string.waring)
						.setMessage(R.string.select_right_time)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();

							}

						});
				alert.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				alert.show();
				return;
			}
			// Span in days, at 86,400,000 ms per day. Day 1 00:00:00 to day 7 23:59:59 gives about
			// 6.99999 and is sent; ending on day 8 gives about 7.99999 and is refused, so at most
			// seven calendar days pass.
			if ((endTime.getTime() - startTime.getTime()) / 86400000d > 7) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
						.setTitle(R.string.waring)
						.setMessage(R.string.report_temperature_limit)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();

							}

						});
				alert.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				alert.show();
				return;
			}
			// Sends the request; the reply reaches onWebServiceReceive through the listener added
			// below.
			WebService ws = new WebService(mContext, 0, true, "GetReport");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("DeviceID", DeviceId);
			params.put("StartDates", sdf.format(startTime));
			params.put("EndDates", sdf.format(endTime));
			params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
			ws.addWebServiceListener(this);
			ws.SyncGet(params);
			break;
		// Braces give each picker case its own scope, so both cases can name a local dialog.
		case R.id.ll_start: {
			DatePickerDialog dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							startCalendar.set(Calendar.YEAR, year);
							startCalendar.set(Calendar.MONTH, monthOfYear);
							startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							startTime = startCalendar.getTime();
							tv_start.setText(sdfdate.format(startTime));
						}
					}, startCalendar.get(Calendar.YEAR),
					startCalendar.get(Calendar.MONTH),
					startCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			// Because of this limit, no date after the maxTime day can be picked.
			dialog.getDatePicker().setMaxDate(maxTime.getTime());
		}
			break;
		case R.id.ll_end: {
			DatePickerDialog dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							endCalendar.set(Calendar.YEAR, year);
							endCalendar.set(Calendar.MONTH, monthOfYear);
							endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							endTime = endCalendar.getTime();
							tv_end.setText(sdfdate.format(endTime));
						}
					}, endCalendar.get(Calendar.YEAR),
					endCalendar.get(Calendar.MONTH),
					endCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			dialog.getDatePicker().setMaxDate(maxTime.getTime());
		}
			break;
		case R.id.rl_device:
			showDeviceList();
			break;
		}
	}

	private void showDeviceList() {
		new VDeviceSearch(this, new IDeviceSearch() {

			@Override
			public void onDeviceSelect(int deviceID, String deviceName) {
				// Clears the rows of the previous device so they are not shown under the new name.
				DeviceId = deviceID;
				tv_name.setText(deviceName);
				list.clear();
				myListAdapter.notifyDataSetChanged();
			}
		}, R.string.mileage_count).show();
	}

	@Override
	public void onWebServiceReceive(String method, int id,
			String content) {
		try {
			JSONObject jb = new JSONObject(content);
			int state = jb.getInt("state");
			// Cleared before the state is checked, so a failed or empty reply leaves an empty
			// list.
			list.clear();
			// State 0 is the only case that fills rows; any other value shows a data error.
			if (state == 0) {
				JSONArray array = jb.getJSONArray("reports");
				if (array.length() > 0) {
					{
						// Summary row built from the top-level "all..." fields; it is the only row
						// kind that carries the stop count.
						Item item = new Item();
						item.type = 0;
						item.startTime = jb.getString("allStartTime");
						item.endTime = jb.getString("allEndTime");
						item.startAddress = jb.getString("allStartAddress");
						item.endAddress = jb.getString("allEndAddress");
						item.distance = Double.parseDouble(jb
								.getString("allDistance"));
						item.duration = jb.getInt("allDiffMinute");
						item.parkingTime = jb.getInt("allStopNum");
						list.add(item);
					}
					{
						// Separator row with no data, drawn with the item0 layout.
						Item item = new Item();
						item.type = -1;
						list.add(item);
					}
					// One row per trip, in the server's order; parkingTime stays 0 because trip
					// rows hide it.
					for (int i = 0; i < array.length(); i++) {
						Item item = new Item();
						JSONObject json = array.getJSONObject(i);
						item.type = 1;
						item.startTime = json.getString("startTime");
						item.endTime = json.getString("endTime");
						item.startAddress = json.getString("startAddress");
						item.endAddress = json.getString("endAddress");
						item.distance = Double.parseDouble(json
								.getString("distance"));
						item.duration = json.getInt("timediffMinute");
						list.add(item);
					}
				} else {
					Toast.makeText(mContext, R.string.no_result,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(mContext, R.string.getdataerror,
						Toast.LENGTH_LONG).show();
			}
			myListAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity at once and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 with RESULT_OK reloads the device from AppData and empties the list, like
		// a pick in the search dialog.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			DeviceId = AppData.GetInstance(this).getSelectedDevice();
			tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());
			list.clear();
			myListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * One list row; type picks the layout and icons: 0 is the summary, 1 a single trip and -1 a
	 * separator.
	 */
	private class Item {
		/**
		 * 0(汇总),1(单条),-1(分隔)
		 */
		public int type;

		/**
		 * 起始时间
		 */
		public String startTime;
		/**
		 * 结束时间
		 */
		public String endTime;
		/**
		 * 起始地址
		 */
		public String startAddress;
		/**
		 * 结束地址
		 */
		public String endAddress;
		/**
		 * 里程
		 */
		public double distance;
		/**
		 * 行程用时（分钟）
		 */
		public int duration;
		/**
		 * 停车次数
		 */
		public int parkingTime;
	}

	/**
	 * Reads the activity's list directly, so notifyDataSetChanged must follow every change to it;
	 * getItem returns the position, not the Item.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = list.get(position);
			View view = convertView;
			// The tag holds the type a view was built for, and a recycled view is kept only when
			// it matches. Types 0 and 1 share the item1 layout but still differ by tag, so a view
			// built for one type is inflated again for the other.
			if (view == null || (Integer) view.getTag() != item.type) {
				if (item.type == 0 || item.type == 1) {
					view = LayoutInflater.from(mContext).inflate(
							R.layout.activity_report_mileage_list_item1, parent, false);
				} else {
					view = LayoutInflater.from(mContext).inflate(
							R.layout.activity_report_mileage_list_item0, parent, false);
				}
				view.setTag(item.type);
			}
			if (item.type == 0 || item.type == 1) {
				TextView tv_startTime = (TextView) view
						.findViewById(R.id.tv_startTime);
				TextView tv_startAddress = (TextView) view
						.findViewById(R.id.tv_startAddress);
				TextView tv_endTime = (TextView) view
						.findViewById(R.id.tv_endTime);
				TextView tv_endAddress = (TextView) view
						.findViewById(R.id.tv_endAddress);
				TextView tv_mileage = (TextView) view
						.findViewById(R.id.tv_mileage);
				TextView tv_duration = (TextView) view
						.findViewById(R.id.tv_duration);
				TextView tv_parkingTime = (TextView) view
						.findViewById(R.id.tv_parkingTime);
				ImageView iv_start = (ImageView) view
						.findViewById(R.id.iv_start);
				ImageView iv_end = (ImageView) view.findViewById(R.id.iv_end);
				tv_startTime.setText(item.startTime);
				tv_startAddress.setText(item.startAddress);
				tv_endTime.setText(item.endTime);
				tv_endAddress.setText(item.endAddress);
				tv_mileage.setText(Unit.getDistanceStr(ReportMileage.this,
						item.distance, 2));
				tv_parkingTime.setText(String.valueOf(item.parkingTime));
				// Recycled views keep earlier settings, so both branches set visibility and icons:
				// trip rows hide the stop count and show arrows, while the summary shows it with
				// start and end icons.
				if (item.type == 1) {
					view.findViewById(R.id.ll_parkingTime).setVisibility(
							View.GONE);
					view.findViewById(R.id.iv_start).setBackgroundResource(
							R.mipmap.ic_mileage_greenarrow);
					view.findViewById(R.id.iv_end).setBackgroundResource(
							R.mipmap.ic_mileage_redarrow);
				} else {
					view.findViewById(R.id.ll_parkingTime).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.iv_start).setBackgroundResource(
							R.mipmap.ic_mileage_s);
					view.findViewById(R.id.iv_end).setBackgroundResource(
							R.mipmap.ic_mileage_e);
				}
				// Splits minutes into days, hours and minutes. For 1565: day = 1, leaving 125;
				// hour = 2, leaving 5. Hours are shown whenever days are, even at 0; minutes are
				// always shown, so 45 shows minutes alone.
				int minute = item.duration;
				int day = minute / (24 * 60);
				minute -= day * 24 * 60;
				int hour = minute / 60;
				minute -= hour * 60;
				StringBuilder sb = new StringBuilder();
				sb.append(day > 0 ? day
						+ getResources().getString(R.string.day) : "");
				sb.append((hour > 0 || day > 0) ? hour
						+ getResources().getString(R.string.hour) : "");
				sb.append(minute + getResources().getString(R.string.minute));
				tv_duration.setText(sb.toString());
			}
			return view;
		}
	}
}
