/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKGeneralListener (vendor jar not available here).
 * Only the members the app calls.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
