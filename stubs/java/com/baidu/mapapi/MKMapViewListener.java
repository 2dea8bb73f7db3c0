/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKMapViewListener (vendor jar not available here).
 * Only the members the app calls.
 */
package com.baidu.mapapi;

/** Told by MapView when the map has moved or zoomed (animateTo, setZoom, a drag). */
public interface MKMapViewListener {
	void onMapMoveFinish();
}
