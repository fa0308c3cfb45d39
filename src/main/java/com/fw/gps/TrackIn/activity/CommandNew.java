package com.fw.gps.TrackIn.activity;

public class CommandNew extends BActivity {
}
