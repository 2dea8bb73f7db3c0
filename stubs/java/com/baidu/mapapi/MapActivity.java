/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MapActivity (vendor jar not available here).
 * An Activity that hosts MapViews. Only the members the app calls or overrides.
 */
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	public boolean initMapActivity(BMapManager manager) {
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}
