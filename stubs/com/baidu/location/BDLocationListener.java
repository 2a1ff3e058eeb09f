/*
 * Stand-in for the Baidu location SDK (com.baidu.location), not the SDK itself.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
