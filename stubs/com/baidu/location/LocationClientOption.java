/*
 * Stand-in for the Baidu location SDK (com.baidu.location), not the SDK itself.
 * Only the options this app sets; the address type, coordinate type and cache flag are kept but
 * have no effect here.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean m_openGps = false;
	String m_addrType = "";
	String m_coorType = "";
	int m_scanSpan = 0;
	boolean m_disableCache = false;
	int m_timeOut = 12000;

	public void setOpenGps(boolean open) {
		m_openGps = open;
	}

	public void setAddrType(String type) {
		m_addrType = type;
	}

	public void setCoorType(String type) {
		m_coorType = type;
	}

	public void setScanSpan(int span) {
		m_scanSpan = span;
	}

	public void disableCache(boolean disable) {
		m_disableCache = disable;
	}

	public void setTimeOut(int timeOut) {
		m_timeOut = timeOut;
	}
}
