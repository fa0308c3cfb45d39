package com.fw.gps.TrackIn.activity;

public class DeviceZone extends BActivity {
}
