/*
 * Shows the devices for the AppData user id as a list with All, Online, Offline and Inactive tabs,
 * a search box, and per-row buttons for details, tracking, playback and more. Device data comes
 * from the GetDeviceList web call. onWebServiceReceive stores the returned array on Application
 * and posts to refreshHandler, which re-runs setViewType. setViewType rebuilds the shared list
 * field from that array, counting each status group for the tab labels and keeping only rows that
 * match the current tab and search text. MyListAdapter draws rows from list, and each row button
 * saves the chosen device's fields into AppData through setSelectedDevice before opening the next
 * screen.
 */
package com.fw.gps.TrackIn.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.TrackIn.service.Alert;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends BActivity implements View.OnClickListener,
		WebService.WebServiceListener {
	private RadioGroup rg;
	private RadioButton rbtn_all, rbtn_online, rbtn_offline, rbtn_inactive;
	private TextView tv_title;
	private EditText et_search;
	/**
	 * Per-group totals shown in the tab labels. Each setViewType call resets online, offline and
	 * inactive to zero, recounts them, and sets all to the array length.
	 */
	int all, online, offline, inactive;
	/**
	 * Rows currently shown, already filtered by tab and search text. Adapter positions and the
	 * position tags on row buttons index into it. It is rebuilt only inside setViewType, which
	 * ends with notifyDataSetChanged.
	 */
	private List<JSONObject> list;
	private ListView listView;
	private MyListAdapter myListAdapter;
	private int userId;
	/**
	 * Selected tab: 0 all, 1 online, 2 offline, 3 inactive. It is kept so that search edits and
	 * refreshes reapply the same filter.
	 */
	private int viewType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);
		rg = (RadioGroup) findViewById(R.id.rg);
		rbtn_all = (RadioButton) findViewById(R.id.rbtn_all);
		rbtn_online = (RadioButton) findViewById(R.id.rbtn_online);
		rbtn_offline = (RadioButton) findViewById(R.id.rbtn_offline);
		rbtn_inactive = (RadioButton) findViewById(R.id.rbtn_inactive);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_search = (EditText) findViewById(R.id.et_search);
		findViewById(R.id.btn_search).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent i = new Intent();
						i.setClass(DeviceList.this, DeviceSearch.class);
						startActivity(i);
					}
				});
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(DeviceList.this, AddDevice.class);
				i.putExtra("fromList", true);
				// Request code 1 lets onActivityResult reload the list when the add screen returns
				// RESULT_OK.
				startActivityForResult(i, 1);
			}// onClick
		});

		findViewById(R.id.btn_user).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(DeviceList.this, UserList.class);
				startActivity(i);
			}
		});
		findViewById(R.id.btn_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes reload as true, unlike the automatic loads from onResume and
						// setViewType.
						loadData(true);
					}
				});
		// Must exist before the adapter and the first setViewType call, which both read it.
		list = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(0);
		// The tab is checked before the change listener is attached, so no callback fires;
		// setViewType(0) is therefore called directly to build the first list.
		rbtn_all.setChecked(true);
		setViewType(0);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rbtn_all:
					setViewType(0);
					break;
				case R.id.rbtn_online:
					setViewType(1);
					break;
				case R.id.rbtn_offline:
					setViewType(2);
					break;
				case R.id.rbtn_inactive:
					setViewType(3);
					break;
				}
			} // onCheckedChanged
		}); // OnCheckedChangeListener
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit re-runs the whole filter for the current tab; addToList reads the
				// search text itself.
				setViewType(viewType);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the AddDevice request uses code 1, so the tracking screen's code 0 result is
		// ignored here.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				loadData(true);
			}
		}
	}

	/**
	 * Rebuilds list and the tab counts from the device array held by Application. If that array is
	 * null, it only starts a non-forced load and leaves list empty; the response later comes back
	 * to this method through refreshHandler. A JSONException stops the loop part-way and skips the
	 * label update, but the adapter is still notified, so any rows already added are shown.
	 */
	private void setViewType(int i) {
		list.clear();
		online = 0;
		offline = 0;
		inactive = 0;
		viewType = i;
		try {
			if (Application.GetDeviceListArray() != null) {
				all = Application.GetDeviceListArray().length();
				for (int z = 0; z < Application.GetDeviceListArray().length(); z++) {
					int stuta = 0;
					JSONObject jsonObject = Application
							.GetDeviceListArray().getJSONObject(z);
					// Status may be a plain number or a dash-joined string, and only the integer
					// before the first dash is used. For example, "2-5" gives 2 and "3" gives 3.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						stuta = Integer.parseInt(jsonObject.getString("status")
								.split("-")[0]);
					} else {
						stuta = jsonObject.getInt("status");
					}
					// Codes 1 and 2 count as online, 0 and 4 as inactive, and every other code as
					// offline. The offline tab below lists only code 3.
					if (stuta == 1 || stuta == 2) {
						online++;
					} else if (stuta == 4 || stuta == 0) {
						inactive++;
					} else {
						offline++;
					}
					switch (i) {
					case 0:
						addToList(jsonObject);
						break;
					case 1:
						if (stuta == 1 || stuta == 2) {
							addToList(jsonObject);
						}
						break;
					case 2:
						if (stuta == 3) {
							addToList(jsonObject);
						}
						break;
					case 3:
						if (stuta == 4 || stuta == 0) {
							addToList(jsonObject);
						}
						break;
					}
				}
				rbtn_all.setText(getString(R.string.all) + "\r\n("
						+ String.valueOf(all) + ")");
				rbtn_online.setText(getString(R.string.online) + "\n("
						+ String.valueOf(online) + ")");
				rbtn_offline.setText(getString(R.string.offline) + "\n("
						+ String.valueOf(offline) + ")");
				rbtn_inactive.setText(getString(R.string.inactive) + "\n("
						+ String.valueOf(inactive) + ")");
			} else {
				loadData(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myListAdapter.notifyDataSetChanged();
	}

	/**
	 * Applies the search box. A trimmed non-empty text keeps the device only when it is a
	 * case-sensitive substring of its name or sn; empty text keeps every device. A missing name
	 * throws JSONException back to setViewType.
	 */
	private void addToList(JSONObject obj) throws JSONException {
		String searchStr = et_search.getText().toString().trim();
		if (searchStr.length() > 0) {
			if (obj.getString("name").indexOf(searchStr) >= 0
					|| obj.getString("sn").indexOf(searchStr) >= 0) {
				list.add(obj);
			}
		} else {
			list.add(obj);
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Requests the device list for the AppData user id: page 1 with a page size of 999999 and
	 * IsAll true. The reload flag is passed to WebService unchanged, and the response arrives in
	 * onWebServiceReceive.
	 */
	private void loadData(boolean reload) {
		WebService ws = new WebService(this, 1, reload, "GetDeviceList", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", AppData.GetInstance(this).getUserId());
		params.put("PageNo", 1);
		params.put("PageCount", 999999);
		params.put("TypeID", 0);
		params.put("IsAll", true);
		// Locale.toString gives forms such as en_US.
		params.put("Language", Locale.getDefault().toString());
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		// Back is consumed here and opens the exit dialog only on its first press, not on
		// auto-repeat; other keys keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Exit confirmation. Confirming empties the user list and map held on Application and calls
	 * finishAll; cancelling just closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Application.UserList = new ArrayList<>();
						Application.UserMap = new HashMap<>();
						Application.getInstance().finishAll();
						// The Alert service is stopped only when AppData has no push id; with a
						// push id stored, it is left running.
						if (AppData.GetInstance(DeviceList.this).getPushId().length() == 0) {
							Intent startSrv = new Intent();
							startSrv.setClass(DeviceList.this, Alert.class);
							stopService(startSrv);
						}
					}

				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		builder.create().show();
	}

/**
 * State 0 stores the array together with the raw response on Application and refreshes through
 * refreshHandler. State 3001 returns to Login, and any other state shows a load error toast.
 * Malformed JSON or a missing state is only logged.
 */
@Override
public void onWebServiceReceive(String method, int id,
		String result) {
	try {
		JSONObject jsonObject = new JSONObject(result);
		int stat = jsonObject.getInt("state");
		if (stat == 0) {
			((Application) getApplication()).SetDeviceListArray(
					jsonObject.getJSONArray("arr"), result);
			refreshHandler.sendEmptyMessage(0);
		} else if (stat == 3001) {
			logout();
		} else {
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG)
					.show();
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}
}

	private void logout() {
		Intent i = new Intent();
		i.setClass(DeviceList.this, Login.class);
		// NEW_TASK combined with CLEAR_TASK drops every activity in the task, so Back from Login
		// cannot return here.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String userName = AppData.GetInstance(this).getUserName();
		if (userName != null && userName.length() > 0) {
			// Names longer than 13 characters are cut to 10 plus an ellipsis, so 15 characters
			// become 13. Names of 11 to 13 characters keep their full length.
			userName = userName.length() > 13 ? userName.substring(0, 10)
					+ "..." : userName;
			tv_title.setText(userName);
		}
		// Every return to this screen starts a non-forced load, so the list reflects the latest
		// response.
		loadData(false);
	}

	private View.OnClickListener detail_onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the adapter position set in getView, so it indexes the filtered list, not
			// the full device array.
			int postion = (Integer) v.getTag();
			setSelectedDevice(postion);
			startActivity(new Intent(DeviceList.this, DeviceInfo.class));
		}
	};
	private View.OnClickListener tracking_onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int postion = (Integer) v.getTag();
			setSelectedDevice(postion);
			Intent intent = new Intent();
			AppData.GetInstance(DeviceList.this).setislanya(1);
			intent.setClass(DeviceList.this, DeviceTracking.class);
			startActivityForResult(intent, 0);
		}
	};
	private View.OnClickListener playback_onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int postion = (Integer) v.getTag();
			setSelectedDevice(postion);
			startActivity(new Intent(DeviceList.this, DeviceHistory.class));
		}
	};
	private View.OnClickListener more_onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int postion = (Integer) v.getTag();
			setSelectedDevice(postion);
			startActivity(new Intent(DeviceList.this, More.class));
		}
	};

	/**
	 * Copies the row's fields into AppData for the next screen. id, name, icon2, sendCommand and
	 * model are read directly, so a missing one throws and the setters after it are skipped.
	 * warningCode, simExpireTime, isXm and baoyang are optional and are checked with has first.
	 */
	private void setSelectedDevice(int postion) {
		try {
			AppData.GetInstance(DeviceList.this).setSelectedDevice(
					list.get(postion).getInt("id"));
			AppData.GetInstance(DeviceList.this).setSelectedDeviceName(
					list.get(postion).getString("name"));
			AppData.GetInstance(DeviceList.this).setSelectedDeviceIcon(
					list.get(postion).getInt("icon2"));
			if (list.get(postion).has("warningCode")) {
				AppData.GetInstance(DeviceList.this).setSIMWarningCode(
						list.get(postion).getInt("warningCode"));
			}
			// simExpireTime is parsed in the default time zone into epoch milliseconds. A parse
			// failure is caught here, so the later fields are still stored.
			SimpleDateFormat sdfInput = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			if (list.get(postion).has("simExpireTime")) {
				try {
					AppData.GetInstance(DeviceList.this).setSimExpireTime(
							sdfInput.parse(
									list.get(postion).getString("simExpireTime"))
									.getTime());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			AppData.GetInstance(DeviceList.this).setCommand(
					list.get(postion).getString("sendCommand"));
			AppData.GetInstance(DeviceList.this).setSelectedDeviceModel(
					list.get(postion).getInt("model"));
			if (list.get(postion).has("isXm")) {
				// isXm and baoyang count as true only when equal to 1.
				AppData.GetInstance(DeviceList.this)
						.setIsXM(list.get(postion).getInt("isXm") == 1);
			}
			if (list.get(postion).has("baoyang")) {
				AppData.GetInstance(DeviceList.this).setBaoyang(
						list.get(postion).getInt("baoyang") == 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position itself, not the row; click handlers read rows from list by their
		 * tag.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int postion, View convertView,
				ViewGroup parent) {
			LinearLayout view;
			// Rows are recycled, so every field, tag and listener below is set again on each call.
			if (convertView == null) {
				view = (LinearLayout) LayoutInflater.from(mContext).inflate(
						R.layout.devicelist_item, parent, false);
			} else {
				view = (LinearLayout) convertView;
			}
			try {
				TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
				TextView tv_sn = (TextView) view.findViewById(R.id.tv_sn);
				TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
				TextView tv_status = (TextView) view
						.findViewById(R.id.tv_status);
				RelativeLayout rl_status = (RelativeLayout) view
						.findViewById(R.id.rl_status);
				ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
				TextView tv_battery = (TextView) view
						.findViewById(R.id.tv_battery);
				// Tags carry this row's position to the four shared click listeners.
				view.findViewById(R.id.ll_detail).setTag(postion);
				view.findViewById(R.id.ll_detail).setOnClickListener(
						detail_onClick);
				view.findViewById(R.id.ll_tracking).setTag(postion);
				view.findViewById(R.id.ll_tracking).setOnClickListener(
						tracking_onClick);
				view.findViewById(R.id.ll_playback).setTag(postion);
				view.findViewById(R.id.ll_playback).setOnClickListener(
						playback_onClick);
				view.findViewById(R.id.ll_more).setTag(postion);
				view.findViewById(R.id.ll_more).setOnClickListener(more_onClick);
				tv_name.setText(list.get(postion).getString("name"));
				tv_sn.setText(list.get(postion).getString("sn"));
				int stuta;
				if (list.get(postion).getString("status").indexOf("-") >= 0) {
					stuta = Integer.parseInt(list.get(postion)
							.getString("status").split("-")[0]);
				} else {
					stuta = list.get(postion).getInt("status");
				}
				// An empty battery value and "-1" both leave the text blank; any other value is
				// shown with the battery label and a percent sign.
				if (list.get(postion).getString("battery").length() > 0) {
					if (list.get(postion).getString("battery").equals("-1")) {
						tv_battery.setText("");
					} else {
						tv_battery.setText(getResources().getString(
								R.string.battery)
								+ list.get(postion).getString("battery")
								+ "%");
					}
					// Parses the status prefix again; for a plain number this yields the same code
					// as above.
					stuta = Integer.parseInt(list.get(postion)
							.getString("status").split("-")[0]);
				} else {
					tv_battery.setText("");
				}
				// The icon is chosen from the row's icon2 value together with the parsed status
				// code.
				iv_icon.setImageResource(CaseData.returnIconInt(
						list.get(postion).getInt("icon2"), 0, stuta));
				// Picks text, color and background per status code. Code 1 shows the current speed
				// in place of a duration.
				switch (stuta) {
				case 1:
					tv_time.setText(Unit.getSpeedStr(DeviceList.this, list
							.get(postion).getDouble("speed"), 2));
					tv_status.setText(R.string.movement);
					tv_status.setTextColor(getResources().getColor(
							R.color.status_green));
					tv_time.setTextColor(getResources().getColor(
							R.color.status_green));
					tv_status.setVisibility(View.VISIBLE);
					rl_status.setBackgroundResource(R.mipmap.ic_list_moving);
					tv_time.setVisibility(View.VISIBLE);
					break;
				case 2:
					// stm is in minutes, and only the largest non-zero unit is shown. 1500 gives 1
					// day, 130 gives 2 hours with the 10 minutes dropped, 45 gives 45 minutes, and
					// 0 gives 0 minutes.
					int quantity = list.get(postion).getInt("stm");
					int numdays = quantity / 1440;
					quantity = quantity - (numdays * 24 * 60);
					int numhours = quantity / 60;
					int numminutes = quantity - (numhours * 60);
					if (numdays > 0) {
						tv_time.setText(numdays
								+ getResources().getString(R.string.day));
					} else if (numhours > 0) {
						tv_time.setText(numhours
								+ getResources().getString(R.string.hour));
					} else {
						tv_time.setText(numminutes
								+ getResources().getString(R.string.minute));
					}
					tv_status.setText(R.string.stationary);
					tv_status.setTextColor(getResources().getColor(
							R.color.status_blue));
					tv_time.setTextColor(getResources().getColor(
							R.color.status_blue));
					tv_status.setVisibility(View.VISIBLE);
					rl_status.setBackgroundResource(R.mipmap.ic_list_static);
					tv_time.setVisibility(View.VISIBLE);
					break;
				case 3:
					// Same minute breakdown as the stationary case, shown in white on the offline
					// background.
					int quantitys = list.get(postion).getInt("stm");
					int numdayss = quantitys / 1440;
					quantitys = quantitys - (numdayss * 24 * 60);
					int numhourss = quantitys / 60;
					int numminutess = quantitys - (numhourss * 60);
					if (numdayss > 0) {
						tv_time.setText(numdayss
								+ getResources().getString(R.string.day));
					} else if (numhourss > 0) {
						tv_time.setText(numhourss
								+ getResources().getString(R.string.hour));
					} else {
						tv_time.setText(numminutess
								+ getResources().getString(R.string.minute));
					}
					tv_status.setText(R.string.offline);
					tv_status.setVisibility(View.VISIBLE);
					tv_status.setTextColor(getResources().getColor(R.color.white));
					tv_time.setTextColor(getResources().getColor(R.color.white));
					rl_status.setBackgroundResource(R.mipmap.ic_list_offline);
					tv_time.setVisibility(View.VISIBLE);
					break;
				case 4:
					// Code 4 shows the arrears text and hides the status label.
					tv_time.setText(R.string.arrears);
					tv_status.setVisibility(View.GONE);
					tv_time.setVisibility(View.VISIBLE);
					tv_status.setTextColor(getResources().getColor(R.color.white));
					tv_time.setTextColor(getResources().getColor(R.color.white));
					rl_status.setBackgroundResource(R.mipmap.ic_list_offline);
					break;
				case 0:
					// Inactive devices show only the red status label, with no time.
					tv_status.setText(R.string.inactive);
					tv_status.setVisibility(View.VISIBLE);
					tv_time.setVisibility(View.GONE);
					tv_status.setTextColor(getResources().getColor(
							R.color.status_red));
					tv_time.setTextColor(getResources().getColor(
							R.color.status_red));
					rl_status.setBackgroundResource(R.mipmap.ic_list_inactive);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the thread that built the
	 * activity, which is the main thread. Every message just reapplies the current tab's filter,
	 * and any exception is logged.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				setViewType(viewType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
