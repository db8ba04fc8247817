/*
 * Stand-in for the Baidu location SDK's LocationClient (not served by any registry): a plain
 * location client over Android's LocationManager. While started it passes each fix of the GPS
 * (when the option allows it) and network providers to the listeners on the main thread, first
 * the last known one, shifted from WGS-84 to GCJ-02 and, for coorType "bd09ll", on to BD-09.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final LocationListener systemListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started || manager == null) return;
		started = true;
		Location last = null;
		for (String provider : providers()) {
			try {
				manager.requestLocationUpdates(provider, 1000, 0, systemListener, Looper.getMainLooper());
				Location known = manager.getLastKnownLocation(provider);
				if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
			} catch (RuntimeException e) {
				// 没有该定位源或没有权限
			}
		}
		// When no provider yields a fix, this stub calls no listener at all; the Baidu SDK instead
		// reports a failed attempt through onReceiveLocation with an error location type.
		if (last != null) {
			final Location first = last;
			handler.post(new Runnable() {
				public void run() {
					deliver(first);
				}
			});
		}
	}

	public void stop() {
		started = false;
		if (manager != null) manager.removeUpdates(systemListener);
	}

	private List<String> providers() {
		List<String> list = new ArrayList<String>();
		if (option.openGps) list.add(LocationManager.GPS_PROVIDER);
		list.add(LocationManager.NETWORK_PROVIDER);
		return list;
	}

	private void deliver(Location location) {
		if (!started) return;
		double[] gcj = wgsToGcj(location.getLatitude(), location.getLongitude());
		double[] point = "bd09ll".equals(option.coorType) ? gcjToBd(gcj[0], gcj[1]) : gcj;
		BDLocation bd = new BDLocation();
		bd.setLatitude(point[0]);
		bd.setLongitude(point[1]);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(bd);
		}
	}

	/** WGS-84 to GCJ-02; outside China the position is left as it is. */
	static double[] wgsToGcj(double lat, double lng) {
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[] { lat, lng };
		double a = 6378245.0, ee = 0.00669342162296594323;
		double x = lng - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	/** GCJ-02 to BD-09. */
	static double[] gcjToBd(double lat, double lng) {
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}
}
