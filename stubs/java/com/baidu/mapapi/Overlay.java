/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.Overlay (vendor jar not available here).
 * MapView draws each overlay (draw(canvas, mapView, false, time), which calls the three-argument draw)
 * and offers it touches, last added first. Only the members the app calls or overrides.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
