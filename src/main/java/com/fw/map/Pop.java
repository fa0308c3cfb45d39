/*
 * Holds the values shown in one marker's pop as package-private fields, each set through its own
 * setter, so classes in com.fw.map can read them directly while only some have getters. Nothing
 * here checks or converts a value: ranges and units are whatever the caller passes. Unset numbers
 * stay 0 and unset strings stay null, so a reader cannot tell a zero that was set from one that
 * was never set.
 */
package com.fw.map;

/** The text of a marker's pop: what the screens know about one position. */
public class Pop {

	/**
	 * status and strStatus are separate fields; setting one leaves the other unchanged.
	 */
	int status;
	int course;
	int mode;
	double speed;
	/**
	 * time and time1 are independent; only time can be read back through a getter.
	 */
	String time;
	String time1;
	String strStatus;
	String name;
	String sn;
	String workModel;
	String stopTime;
	String other;
	int battery;
	double mileage;
	int power;
	int gps;
	int btype;
	int glonass;
	int bd;
	int signal;
	int sfcf;
	int acc;
	int voltage;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCourse(int course) {
		this.course = course;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getSpeed() {
		return speed;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setTime1(String time1) {
		this.time1 = time1;
	}

	/**
	 * The s after set is lower-case, unlike the other setters, so callers must use this exact
	 * name.
	 */
	public void setstrStatus(String strStatus) {
		this.strStatus = strStatus;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setWorkModel(String workModel) {
		this.workModel = workModel;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getBattery() {
		return battery;
	}

	public void setMileage(double mileage) {
		this.mileage = mileage;
	}

	public double getMileage() {
		return mileage;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public void setGps(int gps) {
		this.gps = gps;
	}

	public void setBtype(int btype) {
		this.btype = btype;
	}

	public void setGlonass(int glonass) {
		this.glonass = glonass;
	}

	public void setBd(int bd) {
		this.bd = bd;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public int getSignal() {
		return signal;
	}

	public void setSfcf(int sfcf) {
		this.sfcf = sfcf;
	}

	public int getSfcf() {
		return sfcf;
	}

	public void setAcc(int acc) {
		this.acc = acc;
	}

	public int getAcc() {
		return acc;
	}

	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}
}
