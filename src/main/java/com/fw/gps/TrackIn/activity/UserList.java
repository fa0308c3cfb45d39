/*
 * Lists the entries of the shared Application.UserList cache in the report layout, one row per
 * user with a fixed icon and the entry's name. The list is fetched from the server only when that
 * cache is empty. The fetch asks for the users of the stored OUserId. Tapping a row stores that
 * entry's id and name as the current UserId and UserName and closes the screen.
 */
package com.fw.gps.TrackIn.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account and its sub-users, in Report's layout; a tap makes that user the one whose
 * devices the list and the map show.
 */
public class UserList extends BActivity {
	private ArrayAdapter<JSONObject> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.users);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) findViewById(R.id.lv);
		// The adapter wraps Application.UserList itself, so entries that loadData appends to that
		// list show up after notifyDataSetChanged, with no copy to refresh.
		adapter = new ArrayAdapter<JSONObject>(this, R.layout.activity_report_list_item, Application.UserList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = getLayoutInflater().inflate(R.layout.activity_report_list_item, parent, false);
				((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(R.mipmap.ic_adminnumber);
				((TextView) view.findViewById(R.id.tv_name)).setText(getItem(position).optString("name"));
				return view;
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject user = adapter.getItem(position);
				// UserId is what later server calls send as UserID, for example the alarm poll in
				// Alert; an entry without "id" stores 0.
				AppData.GetInstance(UserList.this).setUserId(user.optInt("id"));
				AppData.GetInstance(UserList.this).setUserName(user.optString("name"));
				finish();
			}
		});
		// The exit dialogs empty the cache; until then the users are not asked for again.
		if (Application.UserList.isEmpty()) {
			loadData();
		}
	}

	private void loadData() {
		// Request id 0, a loading dialog while it runs, and the stored session key added as Key.
		WebService ws = new WebService(this, 0, true, "GetUserList", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppData.GetInstance(this).getOUserId());
		ws.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String method, int id, String result) {
				try {
					JSONObject json = new JSONObject(result);
					// Any state other than 0 only shows the error toast and leaves the cache
					// empty, so the next opening asks again.
					if (json.getInt("state") != 0) {
						Toast.makeText(UserList.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
						return;
					}
					JSONArray arr = json.getJSONArray("arr");
					for (int i = 0; i < arr.length(); i++) {
						// Each user goes both into the ordered list the adapter shows and into
						// UserMap keyed by its id.
						Application.UserList.add(arr.getJSONObject(i));
						Application.UserMap.put(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		ws.SyncGet(params);
	}
}
