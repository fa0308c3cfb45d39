package com.fw.gps.util;

import com.fw.gps.TrackIn.R;

/** Icons and texts chosen by a device's status and course. */
public class CaseData {
	private static final int[] ARROWS = { R.mipmap.ic_arrow_0, R.mipmap.ic_arrow_1,
			R.mipmap.ic_arrow_2, R.mipmap.ic_arrow_3, R.mipmap.ic_arrow_4,
			R.mipmap.ic_arrow_5, R.mipmap.ic_arrow_6, R.mipmap.ic_arrow_7 };
	private static final String[] COURSES = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	/** The marker and list icon of a device: status 1 moving, 2 still, 0 inactive, else offline. */
	public static int returnIconInt(int icon, int course, int status) {
		switch (status) {
		case 1:
			return R.mipmap.ic_status_moving;
		case 2:
			return R.mipmap.ic_status_still;
		case 0:
			return R.mipmap.ic_status_inactive;
		default:
			return R.mipmap.ic_status_offline;
		}
	}

	/** The arrow of the 45-degree sector that holds the course (0 = north, clockwise). */
	public static int returnArrow(int course) {
		return ARROWS[sector(course)];
	}

	public static String returnCourse(int course) {
		return COURSES[sector(course)];
	}

	private static int sector(int course) {
		return (int) (((course % 360 + 360) % 360 + 22.5) / 45) % 8;
	}
}
