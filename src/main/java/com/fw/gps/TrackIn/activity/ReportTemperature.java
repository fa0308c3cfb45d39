package com.fw.gps.TrackIn.activity;

public class ReportTemperature extends BActivity {
}
