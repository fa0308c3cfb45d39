package com.fw.gps.TrackIn.activity;

import com.fw.gps.TrackIn.R;

import org.json.JSONException;
import org.json.JSONObject;

/** Temperature report (models 51 and 53): one row per history point that carries a reading. */
public class ReportTemperature extends ReportParking {
	public ReportTemperature() {
		title = R.string.report_temperature;
		icon = R.mipmap.ic_temperature_report;
	}

	@Override
	protected String toRow(JSONObject point) throws JSONException {
		return point.has("temp")
				? point.getString("pt") + "\n" + point.getString("temp") + getString(R.string.celsius)
				: null;
	}
}
