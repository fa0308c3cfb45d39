/*
 * Formats a number with a fixed count of decimals and appends "km" or "km/h". Locale.ENGLISH keeps
 * "." as the separator, e.g. 3.14159 with 2 decimals gives "3.14km".
 */
package com.fw.gps.util;

import android.content.Context;

import java.util.Locale;

/** Distance and speed texts, in kilometres. */
public class Unit {
	public static String getDistanceStr(Context context, double km, int decimals) {
		return String.format(Locale.ENGLISH, "%." + decimals + "f", km) + "km";
	}

	public static String getSpeedStr(Context context, double kmh, int decimals) {
		return String.format(Locale.ENGLISH, "%." + decimals + "f", kmh) + "km/h";
	}
}
