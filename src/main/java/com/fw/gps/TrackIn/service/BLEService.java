package com.fw.gps.TrackIn.service;

/**
 * Stand-in for the Bluetooth sensor service: nothing in the app connects a sensor, so only the
 * broadcast action that the screens send is kept.
 */
public class BLEService {
	public static final String BLE_ACTION_NAME = "com.fw.gps.TrackIn.BLE";
}
