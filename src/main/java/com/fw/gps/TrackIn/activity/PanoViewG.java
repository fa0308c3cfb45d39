package com.fw.gps.TrackIn.activity;

public class PanoViewG extends BActivity {
}
