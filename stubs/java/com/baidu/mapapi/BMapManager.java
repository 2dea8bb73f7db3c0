/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.BMapManager (vendor jar not available here).
 * The SDK's engine (key check, tile and search connections) is not here: init, start, stop and destroy
 * have nothing to set up and succeed. Only the members the app calls.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
