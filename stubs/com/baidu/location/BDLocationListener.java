/*
 * Stand-in for the Baidu location SDK's BDLocationListener (not served by any registry): receives
 * the positions a LocationClient finds, on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	/** Kept because callers override it; this stand-in finds no points of interest. */
	void onReceivePoi(BDLocation location);
}
