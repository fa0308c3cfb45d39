package com.fw.gps.model;

/** One position of a device, as the screens parse it from the web server's answers. */
public class Location {
	public int deviceid;
	public int isXm;
	public String name;
	/** Position time. */
	public String time;
	/** Server (stored) time. */
	public String time1;
	public double lat;
	public double lng;
	public int course;
	public double speed;
	/** 0 LBS, 1 GPS, 2 WIFI, 4 BEIDOU, 5 GLONASS. */
	public int isGPS;
	public boolean isStop;
	public String StopTime;
	public String workModel;
	public String sn;
	public int icon;
	/** -1: none. */
	public int battery = -1;
	public String strStatus;
	/** 1 moving, 2 still, 3 offline, 4 arrears, 0 inactive. */
	public int intStatus;
	/** Metres travelled. */
	public double distance;
	public String otherInfo = "";
	public int power;
	public int gps;
	public int btype;
	public int glonass;
	public int voltage;
	public int bd;
	public int signal;
	/** -1: none, 1 armed, other values disarmed. */
	public int sfcf = -1;
	/** -1: none, 1 on, other values off. */
	public int acc = -1;
}
