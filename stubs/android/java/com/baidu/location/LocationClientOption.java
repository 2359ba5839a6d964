/*
 * Stand-in for the location SDK's LocationClientOption (com.baidu.location), which no registry
 * serves. LocationClient reads the GPS switch, the priority and the scan span; the coordinate
 * type and product name are only kept.
 */
package com.baidu.location;

public class LocationClientOption {
	public static final int GpsFirst = 1;
	public static final int NetWorkFirst = 2;

	boolean openGps;
	String coorType;
	int priority = NetWorkFirst;
	String prodName;
	// Milliseconds between two fixes; 0 gives one fix only.
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
