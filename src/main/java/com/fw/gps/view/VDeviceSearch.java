/*
 * Builds a search dialog over the device array cached in Application. The list field holds the
 * devices that pass the current filter, and the adapter reads it directly. Each text change
 * rebuilds the list and refreshes the adapter. A tap passes that row's id and name to the
 * IDeviceSearch callback and dismisses the dialog.
 */
package com.fw.gps.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.TrackIn.R;
import com.fw.gps.TrackIn.activity.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the cached devices, filtered by name or number as the user types; a tap hands the device
 * to the caller and closes the dialog.
 */
public class VDeviceSearch {
	private final Activity activity;
	private final IDeviceSearch deviceSearch;
	private final int titleRes;
	/**
	 * Filtered devices; each filter call clears it and refills it from the cache, so it always
	 * reflects the latest text.
	 */
	private final List<JSONObject> list = new ArrayList<JSONObject>();

	public VDeviceSearch(Activity activity, IDeviceSearch deviceSearch, int titleRes) {
		this.activity = activity;
		this.deviceSearch = deviceSearch;
		this.titleRes = titleRes;
	}

	public Dialog show() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_device_search);
		((TextView) dialog.findViewById(R.id.tv_title)).setText(titleRes);
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView : LayoutInflater.from(activity)
						.inflate(R.layout.device_search_item, parent, false);
				((TextView) view.findViewById(R.id.tv_name)).setText(list.get(position).optString("name"));
				((TextView) view.findViewById(R.id.tv_sn)).setText(list.get(position).optString("sn"));
				return view;
			}
		};
		ListView lv = (ListView) dialog.findViewById(R.id.lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A device without "id" is reported as 0, and one without "name" as "".
				deviceSearch.onDeviceSelect(list.get(position).optInt("id"), list.get(position).optString("name"));
				dialog.dismiss();
			}
		});
		((EditText) dialog.findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Surrounding spaces are trimmed, so typing only spaces shows every device again.
				filter(s.toString().trim());
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// An empty text matches every name, so the dialog opens with the whole cached list.
		filter("");
		dialog.show();
		return dialog;
	}

	/** Same match as the device list: a case-sensitive part of the name or the number. */
	private void filter(String text) {
		list.clear();
		// A null array leaves the list empty, because the loop condition then fails at once.
		JSONArray array = Application.GetDeviceListArray();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject device = array.optJSONObject(i);
			// Matches when the text occurs anywhere in the name or in the sn, with case counting,
			// e.g. "Car" matches "MyCar" but not "mycar".
			if (device.optString("name").contains(text) || device.optString("sn").contains(text)) {
				list.add(device);
			}
		}
	}
}
