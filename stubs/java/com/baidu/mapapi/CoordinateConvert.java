/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.CoordinateConvert (vendor jar not available
 * here). The SDK shifts WGS84 points into Baidu's own map frame to fit its tiles. This stand-in has no
 * tiles, and its map frame is WGS84 itself, so the point is kept as it is (and stays comparable with
 * Android's location fixes). The bundle holds the point as "x" = longitude E6, "y" = latitude E6.
 * Only the members the app calls.
 */
package com.baidu.mapapi;

import android.os.Bundle;

public class CoordinateConvert {

	public static Bundle fromWgs84ToBaidu(GeoPoint point) {
		Bundle b = new Bundle();
		b.putInt("x", point.getLongitudeE6());
		b.putInt("y", point.getLatitudeE6());
		return b;
	}

	public static GeoPoint bundleDecode(Bundle b) {
		return new GeoPoint(b.getInt("y"), b.getInt("x"));
	}
}
