/*
 * Stand-in for the location SDK's LocationClient (com.baidu.location), which no registry serves.
 * Instead of the SDK's own positioning it asks Android's LocationManager: while started it keeps
 * the providers the option names updated (network and/or GPS, in the option's priority) and, on
 * the main looper, hands the last known fix to every registered listener at once and then every
 * scan span. Without location permission or providers no fix is handed on.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private LocationManager locationManager;
	private LocationClientOption option = new LocationClientOption();
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean started = false;

	// Only keeps the providers asking for fixes; the fixes are read back with getLastKnownLocation.
	private LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		}
	};

	private Runnable scan = new Runnable() {
		@Override
		public void run() {
			Location fix = null;
			for (String provider : providers()) {
				try {
					fix = locationManager.getLastKnownLocation(provider);
				} catch (RuntimeException e) {
					// no permission or no such provider
				}
				if (fix != null) {
					break;
				}
			}
			if (fix != null) {
				BDLocation location = new BDLocation(fix.getLongitude(), fix.getLatitude());
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan > 0) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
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
		if (started) {
			return;
		}
		started = true;
		for (String provider : providers()) {
			try {
				locationManager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// no permission or no such provider: getLastKnownLocation may still answer
			}
		}
		// Posted, not run here, so a listener registered right after start() gets the first fix.
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		try {
			locationManager.removeUpdates(updates);
		} catch (RuntimeException e) {
		}
	}

	private List<String> providers() {
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (option.openGps) {
			if (option.priority == LocationClientOption.GpsFirst) {
				providers.add(0, LocationManager.GPS_PROVIDER);
			} else {
				providers.add(LocationManager.GPS_PROVIDER);
			}
		}
		return providers;
	}
}
