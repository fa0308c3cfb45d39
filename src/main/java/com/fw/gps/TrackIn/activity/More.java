/*
 * Shows a two-row list, each row with an icon and a label taken by position from ITEMS and ICONS.
 * The first row opens Report and the second opens Monitoring.
 */
package com.fw.gps.TrackIn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.TrackIn.R;

/** More for the selected device, in Report's layout: its reports and the map of all devices. */
public class More extends BActivity {
	/**
	 * ITEMS and ICONS are parallel arrays (row n uses ITEMS[n] and ICONS[n]), so they must keep
	 * the same length and order.
	 */
	private static final Integer[] ITEMS = { R.string.report, R.string.monitoring };
	private static final int[] ICONS = { R.mipmap.ic_mileage_report, R.mipmap.ic_status_moving };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.more);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(new ArrayAdapter<Integer>(this, R.layout.activity_report_list_item, ITEMS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call; ITEMS holds string resource ids, which are
				// unboxed to int so setText shows the string, not the number.
				View view = getLayoutInflater().inflate(R.layout.activity_report_list_item, parent, false);
				((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(ICONS[position]);
				((TextView) view.findViewById(R.id.tv_name)).setText(ITEMS[position]);
				return view;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only positions 0 and 1 exist, so any position other than 0 opens Monitoring.
				startActivity(new Intent(More.this, position == 0 ? Report.class : Monitoring.class));
			}
		});
	}
}
