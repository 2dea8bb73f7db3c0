/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.TransitOverlay (vendor jar not available here).
 * Holds the route it is given. The stand-in's searches never return routes (see MKSearch) and its
 * route objects carry no geometry, so there is nothing to draw. Only the members the app calls.
 */
package com.baidu.mapapi;

import android.app.Activity;

public class TransitOverlay extends Overlay {
	private final MapView mapView;
	private MKTransitRoutePlan route;

	public TransitOverlay(Activity activity, MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(MKTransitRoutePlan route) {
		this.route = route;
		mapView.postInvalidate();
	}
}
