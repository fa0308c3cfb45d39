/*
 * Shows a menu of report types for the currently selected device and opens the chosen report
 * screen. onCreate first finds the device's model: for login type 0 it looks up the selected
 * device id in Application's device list, and otherwise it takes the model stored in AppData. The
 * list of string resource ids is built from that model. The adapter and the click listener both
 * read that list by position, so each row's label, icon and target screen all come from one id.
 */
package com.fw.gps.TrackIn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Report extends BActivity {
    private ListView lv;
    private MyListAdapter myListAdapter;
    //表
    private List<Integer> list;
    private Map<Integer, Integer> iconMap;
    /**
     * Stays 0 when no device in the list matches the selected id, in which case only the parking
     * and mileage entries appear.
     */
    int model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report);
        if (AppData.GetInstance(Report.this).getLoginType() == 0) {
            // A JSON error on one entry is logged and the search moves on to the next entry; the
            // first matching id wins.
            for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
                try {
                    JSONObject unit = Application.GetDeviceListArray().getJSONObject(i);
                    if (AppData.GetInstance(Report.this).getSelectedDevice() == unit.getInt("id")) {
                        model = unit.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            model = AppData.GetInstance(Report.this).getSelectedDeviceModel();
        }
        View backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Report.this.finish();
            }
        });

        // Entries are string resource ids. Each one is the row's label, its key into iconMap and
        // the case that the click handler switches on.
        list = new LinkedList<Integer>();
        iconMap = new HashMap<Integer, Integer>();
        iconMap.put(R.string.parking, R.mipmap.ic_parking_report);
        iconMap.put(R.string.mileage_count, R.mipmap.ic_mileage_report);
        iconMap.put(R.string.report_temperature, R.mipmap.ic_temperature_report);
        //停车
        list.add(R.string.parking);
        //里程统计
        list.add(R.string.mileage_count);
        //冷柜温度
        if (model == 51 || model == 53) {
            // The temperature report is added only for models 51 and 53.
            list.add(R.string.report_temperature);
        }

        lv = (ListView) findViewById(R.id.lv);
        myListAdapter = new MyListAdapter(this);
        lv.setAdapter(myListAdapter);
        // A cache colour hint of 0 makes the list draw rows without a solid background fill while
        // scrolling.
        lv.setCacheColorHint(0);
        lv.setTextFilterEnabled(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent intent = new Intent();
                // position indexes list directly, so rows and target screens stay aligned in the
                // order the entries were added.
                switch (list.get(position)) {
                    case R.string.parking:
                        intent.setClass(Report.this, ReportParking.class);
                        startActivity(intent);
                        break;
                    case R.string.mileage_count:
                        intent.setClass(Report.this, ReportMileage.class);
                        startActivity(intent);
                        break;
                    case R.string.report_temperature:
                        intent.setClass(Report.this, ReportTemperature.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //适配器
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
            // Returns the position itself, not the string id; the click handler reads list
            // directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater factory = LayoutInflater.from(mContext);
            RelativeLayout layout = (RelativeLayout) factory.inflate(
                    R.layout.activity_report_list_item, parent, false);
            ImageView iconIV = (ImageView) layout.findViewById(R.id.iv_icon);
            // An entry with no icon mapping falls back to ic_adminnumber.
            if (iconMap.containsKey(list.get(position))) {
                iconIV.setImageResource(iconMap.get(list.get(position)));
            } else {
                iconIV.setImageResource(R.mipmap.ic_adminnumber);
            }
            TextView serviceTV = (TextView) layout
                    .findViewById(R.id.tv_name);
            // setText with an int treats it as a string resource id, so the stored id is shown as
            // its localized text.
            serviceTV.setText(list.get(position));

            return layout;
        }
    }
}
