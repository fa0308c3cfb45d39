/*
 * Builds the list of commands the selected device accepts by matching AppData's dash-separated
 * Command flags, by position, against the command_types and command_names arrays. A tap asks for
 * confirmation and then sends the chosen type with SendCommandByAPP. The list field maps each
 * shown row back to its array index, so the confirmation text and the sent type come from the same
 * entry. The answer is read as a plain string, not JSON.
 */
package com.fw.gps.TrackIn.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The commands the selected device accepts: one flag of AppData's Command per command type. */
public class CommandNew extends BActivity implements WebService.WebServiceListener {
	private String[] names, types;
	/**
	 * Maps a row position to an index in names and types; it is filled once in onCreate, in the
	 * same order as the adapter's rows.
	 */
	private final List<Integer> list = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command);
		names = getResources().getStringArray(R.array.command_names);
		types = getResources().getStringArray(R.array.command_types);
		// For example, "1-0-1" shows the first and third commands; any flag other than "1" hides
		// its command.
		String[] flags = AppData.GetInstance(this).getCommand().split("-");
		List<String> shown = new ArrayList<String>();
		// The loop stops at the shorter of the flags and the types, so flags beyond the known
		// types are ignored and missing trailing flags hide those commands.
		for (int i = 0; i < flags.length && i < types.length; i++) {
			if (flags[i].equals("1")) {
				list.add(i);
				shown.add(names[i]);
			}
		}
		((TextView) findViewById(R.id.tv_title)).setText(R.string.command);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shown));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looked up through list because a row position counts only the shown commands,
				// not every type.
				final int i = list.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(CommandNew.this);
				builder.setTitle(R.string.notice);
				builder.setMessage(getString(R.string.command_sure, names[i]));
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendCommand(types[i]);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			}
		});
	}

	private void sendCommand(String type) {
		WebService sw = new WebService(this, 0, getString(R.string.command_sending), "SendCommandByAPP");
		Map<String, Object> props = new HashMap<String, Object>();
		// SN is sent empty; the device is named by DeviceID instead.
		props.put("SN", "");
		props.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		props.put("CommandType", type);
		props.put("Model", String.valueOf(AppData.GetInstance(this).getSelectedDeviceModel()));
		// Sent empty for every command on this screen.
		props.put("Paramter", "");
		sw.addWebServiceListener(this);
		sw.SyncGet(props);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String response) {
		// As DeviceTracking: -1 to -3 are errors; a positive number is the queued command.
		if (response.equals("-1")) {
			Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
		} else if (response.equals("-2")) {
			Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
		} else if (response.equals("-3")) {
			Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
		} else if (response.matches("\\d+")) {
			Toast.makeText(this, R.string.command_sent, Toast.LENGTH_LONG).show();
		}
	}
}
