/*
 * Stand-in for the Baidu location SDK (com.baidu.location), not the SDK itself.
 * Hands the calls this app makes on to Android's LocationManager; the address text comes from
 * Geocoder when the device has one, otherwise it is the coordinates.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context m_context;
	private final LocationManager m_manager;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> m_listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption m_option = new LocationClientOption();
	private boolean m_started = false;
	private boolean m_waiting = false;

	private final LocationListener m_systemListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Fixes reach listeners only while requestLocation is waiting, so unlike the Baidu SDK
			// a scan span of 1000 ms or more gives no periodic results.
			if (m_waiting) {
				deliver(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** 超时仍无定位结果时，以null通知监听者 */
	private final Runnable m_timeout = new Runnable() {
		@Override
		public void run() {
			if (m_waiting) {
				m_waiting = false;
				// On timeout listeners get null here, whereas the Baidu SDK reports a failed fix
				// as a BDLocation carrying an error type.
				notifyListeners(null);
			}
		}
	};

	public LocationClient(Context context) {
		m_context = context;
		m_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		m_listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		m_option = option;
	}

	public void start() {
		if (m_started) {
			return;
		}
		m_started = true;
		for (String provider : getProviders()) {
			try {
				m_manager.requestLocationUpdates(provider, Math.max(m_option.m_scanSpan, 1000), 0,
						m_systemListener, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// 没有此定位方式或没有定位权限
			}
		}
	}

	public boolean isStarted() {
		return m_started;
	}

	public void stop() {
		m_started = false;
		m_waiting = false;
		m_handler.removeCallbacks(m_timeout);
		try {
			m_manager.removeUpdates(m_systemListener);
		} catch (RuntimeException e) {
		}
	}

	/** 请求一次定位：先用最近一次的位置，没有时等待更新，直到超时 */
	public int requestLocation() {
		if (!m_started) {
			return 1;
		}
		m_waiting = true;
		Location best = null;
		for (String provider : getProviders()) {
			try {
				Location l = m_manager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (RuntimeException e) {
			}
		}
		if (best != null) {
			deliver(best);
		} else {
			m_handler.postDelayed(m_timeout, m_option.m_timeOut);
		}
		return 0;
	}

	private List<String> getProviders() {
		List<String> providers = new ArrayList<String>();
		if (m_option.m_openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		providers.add(LocationManager.NETWORK_PROVIDER);
		return providers;
	}

	/** 在后台线程中取地址，再回到主线程通知监听者 */
	private void deliver(Location location) {
		m_waiting = false;
		m_handler.removeCallbacks(m_timeout);
		final double lat = location.getLatitude();
		final double lng = location.getLongitude();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String addr = getAddress(lat, lng);
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (m_started) {
							notifyListeners(new BDLocation(lat, lng, addr));
						}
					}
				});
			}
		}).start();
	}

	private String getAddress(double lat, double lng) {
		try {
			if (Geocoder.isPresent()) {
				List<Address> list = new Geocoder(m_context, Locale.getDefault()).getFromLocation(lat, lng, 1);
				if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
					return list.get(0).getAddressLine(0);
				}
			}
		} catch (Exception e) {
		}
		return String.format(Locale.US, "%.6f,%.6f", lat, lng);
	}

	private void notifyListeners(BDLocation location) {
		for (BDLocationListener l : new ArrayList<BDLocationListener>(m_listeners)) {
			l.onReceiveLocation(location);
		}
	}
}
