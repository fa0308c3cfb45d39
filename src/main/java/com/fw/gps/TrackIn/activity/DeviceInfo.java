package com.fw.gps.TrackIn.activity;

public class DeviceInfo extends BActivity {
}
