package com.fw.gps.TrackIn.activity;

public class AddDevice extends BActivity {
}
