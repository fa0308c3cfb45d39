package com.fw.gps.TrackIn.activity;

public class ReportParking extends BActivity {
}
