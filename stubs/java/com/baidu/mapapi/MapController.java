/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MapController (vendor jar not available here).
 * Moves and zooms its MapView at once (no animation). Only the members the app calls.
 */
package com.baidu.mapapi;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
		return mapView.getZoomLevel();
	}
}
