/*
 * Stand-in for the Baidu location SDK (com.baidu.location), not the SDK itself.
 * Holds one position and its address text.
 */
package com.baidu.location;

public class BDLocation {
	private final double m_latitude;
	private final double m_longitude;
	private final String m_addrStr;

	public BDLocation(double latitude, double longitude, String addrStr) {
		m_latitude = latitude;
		m_longitude = longitude;
		m_addrStr = addrStr;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public double getLongitude() {
		return m_longitude;
	}

	public String getAddrStr() {
		return m_addrStr;
	}
}
