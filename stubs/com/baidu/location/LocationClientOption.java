/*
 * Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry): whether
 * GPS may be used and the coordinate type of the answers ("bd09ll" = BD-09 latitude/longitude).
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps = false;
	String coorType = "gcj02";

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}
}
