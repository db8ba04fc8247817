/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry): one position,
 * latitude and longitude in the coordinate type the client was asked for.
 */
package com.baidu.location;

public class BDLocation {
	private double latitude;
	private double longitude;

	public BDLocation() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
