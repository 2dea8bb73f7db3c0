/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.RouteOverlay (vendor jar not available here).
 * Holds the route it is given. The stand-in's searches never return routes (see MKSearch) and its
 * route objects carry no geometry, so there is nothing to draw. Only the members the app calls.
 */
package com.baidu.mapapi;

import android.app.Activity;

public class RouteOverlay extends Overlay {
	private final MapView mapView;
	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(MKRoute route) {
		this.route = route;
		mapView.postInvalidate();
	}
}
