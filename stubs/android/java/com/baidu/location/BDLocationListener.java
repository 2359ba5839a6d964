/*
 * Stand-in for the location SDK's BDLocationListener (com.baidu.location), which no registry
 * serves. LocationClient calls onReceiveLocation with each fix; onReceivePoi is never called.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
