package com.fw.gps.util;

import android.content.Context;

/** Stand-in for the ad service, which is not part of this build: init shows no ad. */
public class AD {
	public AD(Context context) {
	}

	public void init(String loginName) {
	}
}
