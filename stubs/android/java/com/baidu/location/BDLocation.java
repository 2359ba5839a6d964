/*
 * Stand-in for the location SDK's BDLocation (com.baidu.location), which no registry serves.
 * It carries a fix taken from Android's LocationManager (WGS84, not converted to the SDK's own
 * coordinate types).
 */
package com.baidu.location;

public class BDLocation {
	private double longitude;
	private double latitude;

	public BDLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
