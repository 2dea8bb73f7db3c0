/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.GeoPoint (vendor jar not available here).
 * Only the members the app calls.
 */
package com.baidu.mapapi;

/** A point in microdegrees (degrees * 1e6). */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public String toString() {
		return "GeoPoint: Latitude: " + latitudeE6 + ", Longitude: " + longitudeE6;
	}
}
