/*
 * Shows a device's recorded track for a chosen day or time range on a map and can replay it.
 * loadData sends the date range and the LBS/WIFI filter to the GetDevicesHistory service.
 * ShowHistory parses the reply into the shared Location list, and drawLine and addPoints draw it.
 * The play seek bar holds an index into that list. moveToPoint places the moving marker at that
 * index and fills the status panel and address row. During playback a background thread sends
 * timed messages to mhandler, which steps the seek bar on the main thread. The list is cleared and
 * filled under its own lock because the playback thread reads it. Separate calls create or clear a
 * share link for the current range.
 */
package com.fw.gps.TrackIn.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.IFMapView;
import com.fw.map.Pop;
import com.fw.map.utils.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistory extends BActivity implements View.OnClickListener,
		FMarker.OnMarkerClickListener {

	/**
	 * One listener serves the title-bar buttons, the date label, the previous and next day buttons
	 * and the address toggle. Every branch that changes the range ends in loadData, so the map
	 * always shows the current range.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_left:
			finish();
			break;
		case R.id.ib_right:
			selectDate();
			break;
		case R.id.tv_date:
			selectDate();
			break;
		// Moves both ends of the range forward by one day and keeps their times of day. checkDate
		// then hides this button once the end reaches today.
		case R.id.ll_after:
			startCalendar.add(Calendar.DAY_OF_YEAR, 1);
			endCalendar.add(Calendar.DAY_OF_YEAR, 1);
			startTime = startCalendar.getTime();
			endTime = endCalendar.getTime();
			tv_date.setText(sdfdate.format(startTime));
			tv_startTime.setText(sdftime.format(startTime));
			tv_endTime.setText(sdftime.format(endTime));
			loadData();
			checkDate();
			break;
		// Moves the range back one day and resets the end hour and minute to 23:59. The seconds
		// stay as they were on endCalendar.
		case R.id.ll_before:
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);
			startTime = startCalendar.getTime();
			endCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endCalendar.set(Calendar.MINUTE, 59);
			endTime = endCalendar.getTime();
			tv_date.setText(sdfdate.format(startTime));
			tv_startTime.setText(sdftime.format(startTime));
			tv_endTime.setText(sdftime.format(endTime));
			loadData();
			checkDate();
			break;
		// Stops playback before looking up the address, so the shown address matches a point that
		// is no longer moving.
		case R.id.rl_showAddress:
			checkBox_play.setChecked(false);
			getAddress();
			break;
		}
	}

	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");

	/**
	 * Replay points in server order. The seek bar's progress is an index into this list. The main
	 * thread replaces the contents and the playback thread reads them, so both use the list as a
	 * lock.
	 */
	private List<Location> list;
	private CheckBox checkBox_play;
	private SeekBar seekBar_play,seekBar_speed;
	private Date startTime, endTime;
	TextView tv_date, tv_startTime, tv_endTime;
	private LinearLayout ll_share, ll_cancle;
	private RelativeLayout rl_share;
	EditText ed_share;

	TextView tv_name, tv_time;
	TextView tv_mode;
	ImageView iv_mode;
	TextView tv_speed, tv_mileage, tv_direction;
	LinearLayout ll_mileage;
	TextView tv_acc, tv_ACC, tv_ACCmh;
	LinearLayout ll_acc;
	RelativeLayout rl_battery;
	TextView tv_battery, tv_battery_none;
	TextView tv_address;
	ImageView iv_showAddress;
	LinearLayout ll_address;
	RelativeLayout rl_showAddress;
	ImageView cb_lbs, cb_wifi;
	CheckBox cb_dot;
	/**
	 * Filter flags for the LBS and WIFI switches. 0 shows the green switch image and 1 the grey
	 * one. loadData turns the two flags into its ShowLBS code.
	 */
	int LBS = 0;
	int WIFI = 0;
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	private FMapView mapView = null;
	FMarker marker, startMarker, endMarker;
	FPolygon polygonOverlay;
	/**
	 * Set only when the last reply held at least one point. The play checkbox starts the playback
	 * thread only when this is true.
	 */
	boolean hashistory = false;
	/**
	 * When true, the next moveToPoint centres the map on the marker at zoom 14 instead of panning
	 * only when needed. It is set after fresh data or a marker tap and cleared at the end of
	 * moveToPoint.
	 */
	boolean isFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置无标题
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 载入布局文件
		setContentView(R.layout.activity_devicehistory);
		list = new LinkedList<Location>();
		findViewById(R.id.ib_left).setOnClickListener(this);
		findViewById(R.id.ib_right).setOnClickListener(this);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_date.setOnClickListener(this);
		tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		tv_endTime = (TextView) findViewById(R.id.tv_endTime);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		ll_share = (LinearLayout) findViewById(R.id.ll_share);
		ll_cancle = (LinearLayout) findViewById(R.id.ll_cancle);
		ed_share = (EditText) findViewById(R.id.ed_share);
		// Changing the start time keeps the selected date and reloads the track. The picker opens
		// on startCalendar's current hour and minute in 24-hour mode.
		tv_startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				TimePickerDialog timepickerdialog = new TimePickerDialog(
						DeviceHistory.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								startCalendar.set(Calendar.HOUR_OF_DAY,
										hourOfDay);
								startCalendar.set(Calendar.MINUTE, minute);
								startTime = startCalendar.getTime();
								tv_startTime.setText(sdftime.format(startTime));
								loadData();
							}
						}, startCalendar.get(Calendar.HOUR_OF_DAY),
						startCalendar.get(Calendar.MINUTE), true);
				timepickerdialog.show();
			}
		});
		// Same as the start picker but for the end of the range. The new end is not checked
		// against the start.
		tv_endTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				TimePickerDialog timepickerdialog = new TimePickerDialog(
						DeviceHistory.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								endCalendar.set(Calendar.HOUR_OF_DAY,
										hourOfDay);
								endCalendar.set(Calendar.MINUTE, minute);
								endTime = endCalendar.getTime();
								tv_endTime.setText(sdftime.format(endTime));
								loadData();
							}
						}, endCalendar.get(Calendar.HOUR_OF_DAY),
						endCalendar.get(Calendar.MINUTE), true);
				timepickerdialog.show();
			}
		});
		findViewById(R.id.rl_share).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						rl_share.setVisibility(View.GONE);
					}
				});
		findViewById(R.id.button_share).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						rl_share.setVisibility(View.VISIBLE);
					}
				});
		// Asks for confirmation before ClearShareURL removes the device's share link. Cancelling
		// only closes the dialog.
		ll_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DeviceHistory.this);
				builder.setMessage(R.string.sure_to_delete_share);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ClearShareURL();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		// Accepts a share term from 1 to 240. For example, 0 or 241 shows the invalid-command
		// toast and 24 calls SaveShareURL(24).
		ll_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ed_share.getText().toString().trim() == null || ed_share.getText().toString().trim().length() <= 0) {
					Toast.makeText(DeviceHistory.this, R.string.command_invalid1, 3000)
							.show();
				} else {
					int term = Integer.valueOf(ed_share.getText().toString().trim());
					if (term <= 0 || term >= 241) {
						Toast.makeText(DeviceHistory.this, R.string.command_invalid1, 3000)
								.show();
					} else {
						SaveShareURL(term);
					}
				}
			}
		});
		findViewById(R.id.ll_before).setOnClickListener(this);
		findViewById(R.id.ll_after).setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		iv_mode = (ImageView) findViewById(R.id.iv_mode);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		ll_mileage = (LinearLayout) findViewById(R.id.ll_mileage);
		tv_mileage = (TextView) findViewById(R.id.tv_mileage);
		tv_direction = (TextView) findViewById(R.id.tv_direction);
		ll_acc = (LinearLayout) findViewById(R.id.ll_acc);
		tv_acc = (TextView) findViewById(R.id.tv_acc);
		tv_ACC = (TextView) findViewById(R.id.tv_ACC);
		tv_ACCmh = (TextView) findViewById(R.id.tv_ACCmh);
		rl_battery = (RelativeLayout) findViewById(R.id.rl_battery);
		tv_battery = (TextView) findViewById(R.id.tv_battery);
		tv_battery_none = (TextView) findViewById(R.id.tv_battery_none);
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		tv_address = (TextView) findViewById(R.id.tv_address);
		rl_showAddress = (RelativeLayout) findViewById(R.id.rl_showAddress);
		iv_showAddress = (ImageView) findViewById(R.id.iv_showAddress);
		// The label of the ACC row depends on the selected model name. moveToPoint sets this label
		// again for each point.
		if (AppData.GetInstance(this).getSelectedModelName().equals("ML500")
				|| AppData.GetInstance(this).getSelectedModelName()
						.equals("ML500G")) {
			tv_ACC.setText("Temperature");
		} else {
			if (AppData.GetInstance(this).getSelectedModelName()
					.equals("MP70")) {
				tv_ACC.setText("Network");
			} else {
				tv_ACC.setText("ACC");
			}
		}
		rl_showAddress.setOnClickListener(this);
		ll_address.setVisibility(View.GONE);
		cb_lbs = (ImageView) findViewById(R.id.cb_lbs);
		cb_wifi = (ImageView) findViewById(R.id.cb_wifi);
		cb_dot = (CheckBox) findViewById(R.id.cb_dot);
		// LBS and WIFI are always 0 at this point, so both switches start green.
		if (LBS == 1) {
			cb_lbs.setBackgroundResource(R.mipmap.ic_home_greyswitch);
		} else {
			cb_lbs.setBackgroundResource(R.mipmap.ic_home_greenswitch);
		}
		if (WIFI == 1) {
			cb_wifi.setBackgroundResource(R.mipmap.ic_home_greyswitch);
		} else {
			cb_wifi.setBackgroundResource(R.mipmap.ic_home_greenswitch);
		}
		// Each tap flips the flag, swaps the switch image and reloads the track with the new
		// filter.
		cb_lbs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LBS == 0) {
					LBS = 1;
					cb_lbs.setBackgroundResource(R.mipmap.ic_home_greyswitch);
					loadData();
				} else {
					LBS = 0;
					cb_lbs.setBackgroundResource(R.mipmap.ic_home_greenswitch);
					loadData();
				}
			}
		});
		cb_wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (WIFI == 0) {
					WIFI = 1;
					cb_wifi.setBackgroundResource(R.mipmap.ic_home_greyswitch);
					loadData();
				} else {
					WIFI = 0;
					cb_wifi.setBackgroundResource(R.mipmap.ic_home_greenswitch);
					loadData();
				}
			}
		});

		// The default range is today from 00:00:00 to 23:59:59 in the device's local time. The two
		// calendars are then synced so the pickers and day buttons start from the same values.
		startTime = new Date();
		startTime.setHours(0);
		startTime.setMinutes(0);
		startTime.setSeconds(0);

		endTime = new Date();
		endTime.setHours(23);
		endTime.setMinutes(59);
		endTime.setSeconds(59);

		tv_date.setText(sdfdate.format(startTime));
		tv_startTime.setText(sdftime.format(startTime));
		tv_endTime.setText(sdftime.format(endTime));
		startCalendar.setTime(startTime);
		endCalendar.setTime(endTime);

		// The map is a fragment swapped into the layout. Loading waits for OnFMapLoaded, so
		// markers and lines are only added once the map can take them.
		mapView = FMapView.newInstance();
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.mapView, mapView);
		ft.commit();

		mapView.setOnFMapLoadedListener(new IFMapView.OnFMapLoadedListener() {
			@Override
			public void OnFMapLoaded() {
				loadData();
			}
		});
		// Receives the result of mapView.getGeocode, which GetAddress uses outside the zh/cn
		// locale. An empty address leaves the previous text in place.
		mapView.setOnGeocodeListener(new IFMapView.OnGeocodeListener() {
			@Override
			public void OnGeocode(String address) {
				if (address.length() > 0) {
					tv_address.setText(address);
					setAddressView(true);
				}
			}
		});

		checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
		// Checking play restarts from 0 if the bar is at the end and locks the bar so the thread
		// owns it. Unchecking fetches the address for the current point, unlocks the bar, stops
		// the thread and shows the address row.
		checkBox_play
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (checkBox_play.isChecked()) {
							if (seekBar_play.getProgress() >= seekBar_play
									.getMax()) {
								seekBar_play.setProgress(0);
							}
							seekBar_play.setEnabled(false);
							if (hashistory) {
								play();
							}
						} else {
							getAddress();
							seekBar_play.setEnabled(true);
							stop();
							setAddressView(true);
						}
					}
				});
		seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);
		// The speed bar runs 0 to 5. Steps 0 to 3 move the marker part of the way between points,
		// and 4 and 5 jump a whole point per tick.
		seekBar_speed.setMax(5);
		// Every progress change, whether from a drag or from playback, goes through moveToPoint at
		// the exact point (position 0). That call hides the address row. The row comes back after
		// a drag ends, but only while playback is off.
		seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (!checkBox_play.isChecked()) {
					getAddress();
					setAddressView(true);
				} else {
					setAddressView(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				moveToPoint(progress, 0);
			}
		});
		// Each tap changes the zoom by one level. The button is disabled at the map's limit and
		// the other zoom button is enabled again.
		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mapView.setZoom(mapView.getMapStatus().getZoom() + 1f);
						if (mapView.getMapStatus().getZoom() >= mapView
								.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});
		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mapView.setZoom(mapView.getMapStatus().getZoom() - 1f);
						if (mapView.getMapStatus().getZoom() <= mapView
								.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mapView.setMapType(mapView.getMapType(), 2);
						} else {
							mapView.setMapType(mapView.getMapType(), 1);
						}
					}
				});
		checkDate();

		// Toggling the dot option clears every overlay and redraws the line and all markers. Only
		// addPoints reads cb_dot, so the dots appear or disappear at once.
		cb_dot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				mapView.removeAll();
				drawLine();
				addPoints();
			}
		});
	}

	/**
	 * The WebService id is _ClearShareURL (4). TypeID 1 matches the value SaveShareURL sends. A
	 * success toast appears only when state is 0, and errors in the JSON are only logged.
	 */
	private void ClearShareURL() {
		WebService service = new WebService(this, _ClearShareURL, true, "ClearShareURL");
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		paramsMap.put("TypeID", 1);
		service.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String method, int id,
					String resultString) {
				try {
					JSONObject jobj = new JSONObject(resultString);
					if (jobj.getInt("state") == 0){
						Toast.makeText(DeviceHistory.this, R.string.delete_success, 3000)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		service.SyncGet(paramsMap);
	}

	/**
	 * Requests a share link for the current startTime and endTime. The request also sends the
	 * speed unit, app, locale, time zone and the term checked by the share button.
	 */
	private void SaveShareURL(int term) {
		WebService service = new WebService(this, 1, true, "SaveShareURL");
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("TypeID", 1);
		paramsMap
				.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		paramsMap.put("StartTime", sdf.format(startTime));
		paramsMap.put("EndTime", sdf.format(endTime));
		paramsMap.put("SpeedUnit", AppData.GetInstance(this).getUnit());
		paramsMap.put("LoginAPP", Application.App);
		paramsMap.put("Language", Locale.getDefault().toString());
		paramsMap.put("Term", term);
		paramsMap.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		service.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String method, int id,
					String resultString) {
				try {
					JSONObject jobj = new JSONObject(resultString);
					// On success the shared text is the share title with "$$" replaced by the
					// device name, then the URL. It goes out through the system chooser as a
					// plain-text send.
					if (jobj.getInt("state") == 0) {
						shareUrl = jobj.getString("url");
						String shareTitle = getString(R.string.share_history_title);
						String title = shareTitle.replace("$$",
								AppData.GetInstance(DeviceHistory.this)
										.getSelectedDeviceName());
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
						startActivity(Intent.createChooser(intent,
								getString(R.string.share_history_description)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		service.SyncGet(paramsMap);
	}

	// Address
	private FLatLon locationAddress;
	private final int _ClearShareURL = 4;
	/**
	 * True until the first lookup. On that first call GetAddress clears the cache and shows the
	 * loading text.
	 */
	private boolean getAddressFistLoad = true;

	/**
	 * Looks up the address of the point at playProgress, which moveToPoint last set. An empty list
	 * does nothing.
	 */
	private void getAddress() {
		if (list.size() > 0) {
			GetAddress(FMapView.getYWLatLon(list.get(playProgress).lat, list
					.get(playProgress).lng));
		}
	}

	String shareUrl;

	private void setAddressView(boolean isShow) {
		if (isShow) {
			ll_address.setVisibility(View.VISIBLE);
			iv_showAddress.setImageResource(R.mipmap.ic_uparrow);
		} else {
			ll_address.setVisibility(View.GONE);
			iv_showAddress.setImageResource(R.mipmap.ic_downarrow);
		}
	}
	/**
	 * Looks up the address only when the coordinate differs from the cached one. In a locale
	 * string containing both "zh" and "cn" it calls the GetAddressByLatlng service with the map's
	 * coordinate type. Otherwise it asks the map to geocode. The cache is updated either way, so a
	 * repeat tap on the same point sends no request.
	 */
	private void GetAddress(FLatLon ll) {
		if (getAddressFistLoad) {
			locationAddress = null;
			tv_address.setText(R.string.loading);
		}
		if (locationAddress == null
				|| locationAddress.getLat() != ll.getLat()
				|| locationAddress.getLon() != ll.getLon()) {
			if (Locale.getDefault().toString().toLowerCase().contains("zh")
					&& Locale.getDefault().toString().toLowerCase()
							.contains("cn")) {
				WebService service = new WebService(this, 200, false,
						"GetAddressByLatlng");
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("Lat", String.valueOf(ll.getLat()));
				paramsMap.put("Lng", String.valueOf(ll.getLon()));
				paramsMap.put("MapType", FMapView.getYWCoorType());
				paramsMap.put("Language", Locale.getDefault().toString());
				service.addWebServiceListener(new WebService.WebServiceListener() {
					@Override
					public void onWebServiceReceive(String method, int id,
							String resultString) {
						if (resultString.length() > 0) {
							tv_address.setText(resultString);
							setAddressView(true);
						}
					}
				});
				service.SyncGet(paramsMap);
				getAddressFistLoad = false;
			} else {
				mapView.getGeocode(ll);
			}
		}
		locationAddress = ll;
		getAddressFistLoad = false;
	}

	/**
	 * Applies the chosen date to both calendars. The start keeps its time of day and the end is
	 * reset to 23:59 of that date. The picker opens on the current start date.
	 */
	private void selectDate() {
		DatePickerDialog datepickerdialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						startCalendar.set(Calendar.YEAR, year);
						startCalendar.set(Calendar.MONTH, monthOfYear);
						startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						startTime = startCalendar.getTime();
						tv_date.setText(sdfdate.format(startTime));
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH, monthOfYear);
						endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						endCalendar.set(Calendar.HOUR_OF_DAY, 23);
						endCalendar.set(Calendar.MINUTE, 59);
						endTime = endCalendar.getTime();
						tv_endTime.setText(sdftime.format(endTime));
						loadData();
						checkDate();
					}
				}, startCalendar.get(Calendar.YEAR),
				startCalendar.get(Calendar.MONTH),
				startCalendar.get(Calendar.DAY_OF_MONTH));
		datepickerdialog.show();
	}

	/**
	 * Forces endTime to 23:59:59 on its own day, then hides the next-day button when that moment
	 * is not in the past. Example: if today is selected, 23:59:59 tonight is at or after now, so
	 * the button hides. Yesterday shows it. endCalendar is not changed here.
	 */
	private void checkDate() {
		Date dateNow = new Date();
		endTime.setHours(23);
		endTime.setMinutes(59);
		endTime.setSeconds(59);
		if (endTime.getTime() >= dateNow.getTime()) {
			findViewById(R.id.ll_after).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ll_after).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the points and all overlays before the request, so an empty or failed reply leaves a
	 * blank map. SelectCount caps the request at 10000 points.
	 */
	private void loadData() {
		synchronized (list) {
			list.clear();
		}
		mapView.removeAll();
		WebService service = new WebService(this, 0, true,
				"GetDevicesHistory", true);
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap
				.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		paramsMap.put("StartTime", sdf.format(startTime));
		paramsMap.put("EndTime", sdf.format(endTime));
		paramsMap.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		// Maps the two switch flags to the ShowLBS code. Both 0 gives 0, both 1 gives 1, LBS 0
		// with WIFI 1 gives 2, and LBS 1 with WIFI 0 gives 4.
		int showType = 0;
		if (LBS == 0 && WIFI == 0) {
			showType = 0;
		} else if (LBS == 1 && WIFI == 1) {
			showType = 1;
		} else if (LBS == 0 && WIFI == 1) {
			showType = 2;
		} else if (LBS == 1 && WIFI == 0) {
			showType = 4;
		}
		paramsMap.put("ShowLBS", showType);
		paramsMap.put("MapType", FMapView.getYWCoorType());
		paramsMap.put("SelectCount", 10000);
		// Cleared before the request so play cannot start on the previous range's flag while the
		// reply is pending.
		hashistory = false;
		service.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String method, int id,
					String resultString) {
				try {
					JSONObject obj = new JSONObject(resultString);
					int count = 0;
					// A state other than 0 counts as no points and shows the no-result toast.
					if (obj.getInt("state") == 0) {
						JSONArray devices = obj.getJSONArray("devices");
						count = devices.length();
					}
					if (count == 0) {
						Toast.makeText(DeviceHistory.this, R.string.no_result,
								Toast.LENGTH_LONG).show();
					} else {
						hashistory = true;
						ShowHistory(resultString);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		service.SyncGet(paramsMap);
	}

	private Thread playThread = null;
	/**
	 * Index of the point where the current segment starts.
	 */
	private int playProgress;// 趟内进度
	/**
	 * Fraction from 0 to 1 of the way from playProgress to the next point. mhandler raises it and
	 * moveToPoint resets it.
	 */
	private double playPosition;// 两点之间百分比

	/**
	 * The thread only picks a delay and posts message 0. mhandler does all view and map work on
	 * the main thread. An interrupt from stop or onPause ends the loop through
	 * InterruptedException.
	 */
	private void play() {
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						long sleep = 0;
						// Pauses 1500 ms before entering a stop point, and only at the start of a
						// segment (playPosition 0). Otherwise the delay depends on the speed bar:
						// 120 ms up to 3, then 100 ms and 90 ms. The list is read under its lock,
						// as the main thread clears and fills it under the same lock.
						synchronized (list) {
							if (list.size() > seekBar_play.getProgress() + 1
									&& list.get(seekBar_play.getProgress() + 1).isStop
									&& playPosition == 0) {
								sleep = 1500;
							} else if (seekBar_speed.getProgress() <= 3) {
								sleep = 120;
							} else if (seekBar_speed.getProgress() == 4){
								sleep = 100;
							} else if (seekBar_speed.getProgress() == 5){
								sleep = 90;
							}
						}
						// Message 0 is sent once per tick. The sleep value is the time until the
						// next tick.
						mhandler.sendEmptyMessage(0);
						Thread.sleep(sleep);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();
	}

	/**
	 * Interrupting wakes the thread from sleep and ends its loop. The reference is dropped so the
	 * next play creates a new thread.
	 */
	private void stop() {
		if (playThread != null)
			playThread.interrupt();
		playThread = null;
	}

	/**
	 * Runs each playback tick on the main thread. It does nothing once play is unchecked, because
	 * a tick can arrive after stop. At the last index it unchecks play, which through the checkbox
	 * listener stops the thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (!checkBox_play.isChecked())
					return;
				if (seekBar_play.getProgress() < seekBar_play.getMax()) {
					if (seekBar_speed.getProgress() <= 3) {
						// At speed step s the fraction grows by 2^s/8. Step 0 adds 0.125, so a
						// segment takes 8 ticks of 120 ms. Step 3 adds 1.0, so each tick moves a
						// whole point. Reaching 1 bumps the seek bar, and moveToPoint then
						// restarts the fraction at 0.
						double maxs = Math.pow(2, 3);
						double s = Math.pow(2, seekBar_speed.getProgress());
						playPosition = playPosition + s / maxs;
						if (playPosition >= 1) {
							seekBar_play.setProgress(seekBar_play.getProgress() + 1);
						} else {
							moveToPoint(playProgress, playPosition);
						}
					} else {
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					}
				} else {
					checkBox_play.setChecked(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Rebuilds the point list from the reply. The line and the start and end markers are reset to
	 * null because loadData has already removed every overlay. If no point parses, the activity
	 * shows no result and closes.
	 */
	private void ShowHistory(String resultString) {
		try {
			JSONObject jobj = new JSONObject(resultString);
			polygonOverlay = null;
			startMarker = null;
			endMarker = null;
			if (jobj.getInt("state") == 0) {
				JSONArray devices = jobj.getJSONArray("devices");
				int size = devices.length();
				for (int i = 0; i < size; i++) {
					JSONObject device = devices.getJSONObject(i);
					Location loc = new Location();
					loc.deviceid = AppData.GetInstance(this)
							.getSelectedDevice();
					loc.name = AppData.GetInstance(this).getSelectedDeviceName();
					// Reply fields: pt time, lng and lat as strings, c course, s speed, stop flag
					// (1 means stopped), g positioning mode, stm stop time and b battery. A
					// stopped point gets status 2 and any other point status 1.
					loc.time = device.getString("pt");
					loc.lng = Double.parseDouble(device.getString("lng"));
					loc.lat = Double.parseDouble(device.getString("lat"));
					loc.course = Integer.parseInt(device.getString("c"));
					loc.speed = Double.parseDouble(device.getString("s"));
					loc.isStop = device.getInt("stop") == 1;
					loc.isGPS = device.getInt("g");
					loc.StopTime = device.getString("stm");
					if (loc.isStop)
						loc.intStatus = 2;
					else
						loc.intStatus = 1;
					if (device.getString("b").length() > 0
							&& device.getString("b") != null) {
						loc.battery = device.getInt("b");
					}
					// Each add takes the lock so the playback thread never reads the list while it
					// changes.
					synchronized (list) {
						list.add(loc);
					}
				}
			}
			if (list.size() == 0) {
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG)
						.show();
				finish();
			} else {
				// 画线
				drawLine();
				addPoints();
				// The next moveToPoint will centre and zoom on the first point. The bar's maximum
				// is the last index, so size 10 gives progress 0 to 9.
				isFirst = true;
				seekBar_play.setProgress(0);
				seekBar_play.setMax(list.size() - 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 线画在地图上
	 */
	public void drawLine() {
		// Builds one line from the points in order and drops any point whose WGS84 lat and lon
		// both equal the one before it. Example: A, A, B becomes A, B. Fewer than two distinct
		// points draws nothing. The line style is set only when the overlay is first created after
		// a reset.
		if (list.size() < 2)
			return;
		if (polygonOverlay == null) {
			polygonOverlay = new FPolygon();
			polygonOverlay.setColor(Color.rgb(0, 255, 51));
			polygonOverlay.setWitdh(5);
			polygonOverlay.setEnableTexture(true);
		}
		List<FLatLon> pointList = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			FLatLon point = FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng);
			if (pointList.size() > 0
					&& (pointList.get(pointList.size() - 1).getWGS84Lat() == point
							.getWGS84Lat() && pointList.get(pointList.size() - 1)
							.getWGS84Lon() == point.getWGS84Lon()))
				continue;
			pointList.add(point);
		}
		if (pointList.size() < 2)
			return;
		polygonOverlay.setPoints(pointList);
		mapView.setPolygon(polygonOverlay);
	}

	/**
	 * Adds markers and fills each point's running distance in one pass. Stop points get a parking
	 * marker. Other points get the start marker at index 0, the end marker at the last index, or a
	 * dot in between when the dot option is on. Each marker title holds its list index so
	 * OnMarkerClick can jump to it. Dot markers get no click listener.
	 */
	private void addPoints() {
		if (list.size() < 2)
			return;
		int distance = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isStop) {
				FMarker pMarker = new FMarker();
				pMarker.setOverlayId("parking_" + i);
				pMarker.setTitle(String.valueOf(i));
				pMarker.setType(FOverlay.Type_Marker_Triangle);
				pMarker.setOnMarkerClickListener(this);
				pMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng));
				pMarker.setDrawable(R.drawable.midd_point);
				mapView.setMarker(pMarker);
				// A stop point takes the running total as it stands, without adding its own leg.
				list.get(i).distance = distance;
			} else {
				if (i < list.size() - 1) {
					// For a non-stop point, course is replaced by the angle from this point to the
					// next one, so the marker icon points along the track. The last point keeps
					// the course the server sent.
					list.get(i).course = (int) LocationUtils.getAngle(
							list.get(i).lat, list.get(i).lng,
							(list.get(i + 1).lat), (list.get(i + 1).lng));
				}
				if (i == 0) {
					if (startMarker != null)
						mapView.removeMarker(startMarker);
					startMarker = new FMarker();
					startMarker.setOverlayId("start");
					startMarker.setTitle(String.valueOf(i));
					startMarker.setType(FOverlay.Type_Marker_Triangle);
					startMarker.setOnMarkerClickListener(this);
					startMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat,
							list.get(i).lng));
					startMarker.setDrawable(R.drawable.start_point);
					mapView.setMarker(startMarker);
					list.get(i).distance = 0;
				} else if (i == list.size() - 1) {
					if (endMarker != null)
						mapView.removeMarker(endMarker);
					endMarker = new FMarker();
					endMarker.setOverlayId("end");
					endMarker.setTitle(String.valueOf(i));
					endMarker.setType(FOverlay.Type_Marker_Triangle);
					endMarker.setOnMarkerClickListener(this);
					endMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat,
							list.get(i).lng));
					endMarker.setDrawable(R.drawable.end_point);
					mapView.setMarker(endMarker);
				} else if (cb_dot.isChecked()) {
					FMarker dotMarker = new FMarker();
					dotMarker.setOverlayId("marker_" + i);
					dotMarker.setTitle(String.valueOf(i));
					dotMarker.setType(FOverlay.Type_Marker_Circle);
					dotMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat,
							list.get(i).lng));
					dotMarker.setDrawable(R.mipmap.ic_playback_bluedrop);
					mapView.setMarker(dotMarker);
				}

				// The total grows by the truncated distance from the previous point. Example: legs
				// of 120.7 and 80.9 give 120 and then 200.
				if (i >= 1) {
					distance += (int) LocationUtils.distance(list.get(i - 1).lat,
							list.get(i - 1).lng, list.get(i).lat,
							list.get(i).lng);
					list.get(i).distance = distance;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking play runs the checkbox listener, which stops the playback thread before the
		// map fragment pauses.
		checkBox_play.setChecked(false);
		if (playThread != null)
			playThread.interrupt();
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	/**
	 * Records the index and fraction first, so getAddress and mhandler see the new point even when
	 * the index is out of range and the method returns early. It also refreshes the panel and the
	 * marker's pop-up text.
	 */
	private void moveToPoint(int progress, double position) {
		setAddressView(false);
		playProgress = progress;
		playPosition = position;
		if (list.size() <= 0 || progress < 0 || progress >= list.size()) {
			return;
		}

		FLatLon ll = null;
		// Between points the position is a straight linear blend. Example: lat 10.0 to 10.2 at
		// position 0.25 gives 10.05, and lng is blended the same way. The last index has no next
		// point, so it uses its own coordinates.
		if (position == 0 || position == 1
				|| progress >= list.size() - 1) {
			ll = FMapView.getYWLatLon(list.get(progress).lat,
					list.get(progress).lng);
		} else {
			ll = FMapView.getYWLatLon(list.get(progress).lat
					+ ((list.get(progress + 1).lat - list.get(progress).lat) * position),
					list.get(progress).lng
							+ ((list.get(progress + 1).lng - list
									.get(progress).lng) * position));
		}

		// The moving marker is created once and reused. Its id "marker" is how OnMarkerClick tells
		// it apart from the track markers.
		if (marker == null) {
			marker = new FMarker();
			marker.setOverlayId("marker");
			marker.setTitle(String.valueOf(progress));
			marker.setType(FOverlay.Type_Marker_Circle);
			marker.setOnMarkerClickListener(this);
		}
		marker.setPostion(ll);
		marker.setDrawable(CaseData.returnIconInt(AppData
				.GetInstance(this).getSelectedDeviceIcon(),
				list.get(progress).course, list.get(progress).intStatus));
		// Icon ids 2031 to 2033 are drawn without rotation. All other icons are turned to the
		// point's course.
		if (AppData.GetInstance(this).getSelectedDeviceIcon() > 2033
				|| AppData.GetInstance(this).getSelectedDeviceIcon() < 2031) {
			marker.setAngle(list.get(progress).course);
		}
		Pop pop = new Pop();
		pop.setName(list.get(progress).name);
		pop.setMileage(list.get(progress).distance);

		pop.setStatus(list.get(progress).intStatus);
		pop.setCourse(list.get(progress).course);
		pop.setMode(list.get(progress).isGPS);
		pop.setSpeed(list.get(progress).speed);
		pop.setTime(list.get(progress).time);
		pop.setOther(list.get(progress).otherInfo);
		pop.setstrStatus(list.get(progress).strStatus);
		pop.setPower(list.get(progress).power);

		pop.setGps(list.get(progress).gps);
		pop.setBtype(list.get(progress).btype);
		pop.setBattery(list.get(progress).battery);
		pop.setGlonass(list.get(progress).glonass);
		pop.setVoltage(list.get(progress).voltage);
		pop.setStopTime(list.get(progress).StopTime);
		pop.setBd(list.get(progress).bd);
		pop.setSignal(list.get(progress).signal);
		pop.setSfcf(list.get(progress).sfcf);
		pop.setAcc(list.get(progress).acc);
		String acc = "";
		String other = list.get(progress).otherInfo;
		marker.setPopText(pop);
		// 模式
		switch (pop.getMode()) {
		case 0:
			tv_mode.setText("LBS");
			iv_mode.setImageResource(R.mipmap.ic_pop_lbs);
			break;
		case 1:
			tv_mode.setText("GPS");
			iv_mode.setImageResource(R.mipmap.ic_satellite);
			break;
		case 2:
			tv_mode.setText("WIFI");
			iv_mode.setImageResource(R.mipmap.ic_wifi);
			break;
		case 4:
			tv_mode.setText("BEIDOU");
			iv_mode.setImageResource(R.mipmap.ic_pop_beidou);
			break;
		case 5:
			tv_mode.setText("GLONASS");
			iv_mode.setImageResource(R.mipmap.ic_pop_glonass);
			break;
		}
		// 电量
		if (pop.getBattery() == -1
				|| pop.getBattery() == -1) {
			rl_battery.setVisibility(View.GONE);
			tv_battery_none.setVisibility(View.VISIBLE);
		} else {
			rl_battery.setVisibility(View.VISIBLE);
			tv_battery_none.setVisibility(View.GONE);
			// Battery levels step every 20 percent. For example, 35 is below 40, so it shows
			// ic_powe1, and 80 or more shows ic_powe4.
			if (pop.getBattery() < 20) {
				rl_battery.setBackgroundResource(R.mipmap.ic_powe0);
			} else if (pop.getBattery() < 40) {
				rl_battery.setBackgroundResource(R.mipmap.ic_powe1);
			} else if (pop.getBattery() < 60) {
				rl_battery.setBackgroundResource(R.mipmap.ic_powe2);
			} else if (pop.getBattery() < 80) {
				rl_battery.setBackgroundResource(R.mipmap.ic_powe3);
			} else {
				rl_battery.setBackgroundResource(R.mipmap.ic_powe4);
			}
			tv_battery.setText(pop.getBattery() + "%");
		}
		// 速度
		tv_speed.setText(Unit.getSpeedStr(this, pop.getSpeed(), 1));
		// 里程
		if (pop.getMileage() == -1) {
			ll_mileage.setVisibility(View.GONE);
		} else {
			ll_mileage.setVisibility(View.VISIBLE);
			tv_mileage.setText(Unit.getDistanceStr(this,
					pop.getMileage() / 1000.0, 2));
		}
		tv_direction.setText(CaseData.returnCourse(list.get(progress).course));
		// Case -1 gives "None", case 1 gives "ON", and any other value falls to default and gives
		// "OFF".
		switch (pop.getAcc()) {
			case -1:
				acc = "None";
				break;
			default:
				acc = "OFF";
				break;
			case 1:
				acc = "ON";
				break;
		}
		if (AppData.GetInstance(this).getSelectedModelName().equals("ML500")
				|| AppData.GetInstance(this).getSelectedModelName()
				.equals("ML500G")) {
			// For these models a "Temperature:" entry in otherInfo replaces the ACC row with the
			// temperature text. Otherwise the ACC state is shown with the arm suffix.
			if (other.contains("Temperature:")) {
				tv_ACC.setText("Temperature");
				tv_acc.setText(other.replace("Temperature:", ""));
			} else {
				// The arm state is appended after a comma. -1 adds nothing, 1 adds ",Arm" and
				// anything else adds ",Disarm". Example: acc 1 with sfcf 0 shows "ON,Disarm".
				switch (pop.getSfcf()) {
					case -1:
						break;
					default:
						acc = acc + ",Disarm";
						break;
					case 1:
						acc = acc + ",Arm";
						break;
				}
				tv_ACC.setText("ACC");
				tv_acc.setText(acc);
			}
		} else {
			if (AppData.GetInstance(this).getSelectedModelName()
					.equals("MP70")) {
				tv_ACC.setText("Network");
				tv_acc.setText(String.valueOf(pop.getSignal()));
			} else {
				tv_ACC.setText("ACC");
				switch (pop.getSfcf()) {
					case -1:
						break;
					default:
						acc = acc + ",Disarm";
						break;
					case 1:
						acc = acc + ",Arm";
						break;
				}
				tv_acc.setText(acc);
			}

		}
		tv_time.setText(pop.getTime());

		if (isFirst) {
			FMapStatus mapStatus = new FMapStatus();
			mapStatus.setCenter(ll);
			mapStatus.setZoom(14.0F);
			mapView.setMapStatus(mapStatus);
		} else if (mapView.getMapStatus().getZoom() > 5.0F) {
			FLatLon southwest = mapView.getMapStatus().getSouthwest();
			FLatLon northeast = mapView.getMapStatus().getNortheast();

			// Recenter when the marker leaves the middle 60% of the visible area
			double lat = (ll.getWGS84Lat() - southwest.getWGS84Lat())
					/ (northeast.getWGS84Lat() - southwest.getWGS84Lat());
			double lon = (ll.getWGS84Lon() - southwest.getWGS84Lon())
					/ (northeast.getWGS84Lon() - southwest.getWGS84Lon());

			// Example: with the south edge at lat 30.0 and the north edge at 31.0, a marker at
			// 30.9 gives 0.9. That is above 0.8, so the map recentres at the same zoom.
			if (lat < 0.2 || lat > 0.8 || lon < 0.2 || lon > 0.8) {
				FMapStatus mapStatus = new FMapStatus();
				mapStatus.setCenter(ll);
				mapView.setMapStatus(mapStatus);
			}
		}

		// The marker is added after any recentring. Leaving isFirst false afterwards means later
		// steps only pan when the marker nears the edge.
		mapView.setMarker(marker);

		isFirst = false;
	}

	/**
	 * Tapping a start, end or parking marker sets the seek bar to the index stored in its title
	 * and centres on that point. Taps on the moving marker are ignored.
	 */
	@Override
	public void OnMarkerClick(FMarker overlay) {
		if (!overlay.getOverlayId().equals("marker")) {
			isFirst = true;
			seekBar_play.setProgress(Integer.parseInt(overlay.getTitle()));
		}
	}
}
