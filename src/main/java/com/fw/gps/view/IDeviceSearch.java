/*
 * Callback that VDeviceSearch calls with a tapped device's id and name.
 */
package com.fw.gps.view;

public interface IDeviceSearch {
	void onDeviceSelect(int deviceID, String deviceName);
}
