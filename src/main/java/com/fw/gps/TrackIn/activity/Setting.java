package com.fw.gps.TrackIn.activity;

public class Setting extends BActivity {
}
