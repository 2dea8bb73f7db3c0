/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.Projection (vendor jar not available here).
 * Converts between GeoPoints and screen pixels of a MapView from the view's centre, zoom level and
 * size, with the Web-Mercator projection (a world of 256 * 2^zoom pixels). Only the members the app calls.
 */
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private static final double EQUATOR_METERS = 40075016.686;
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	static double worldX(double longitude, double world) {
		return (longitude + 180.0) / 360.0 * world;
	}

	static double worldY(double latitude, double world) {
		double lat = Math.toRadians(latitude);
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * world;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double world = worldSize(mapView.getZoomLevel());
		double scale = world / 256.0;
		double x = worldX(in.getLongitudeE6() / 1e6, world) - mapView.centerX * scale;
		double y = worldY(in.getLatitudeE6() / 1e6, world) - mapView.centerY * scale;
		out.set((int) Math.round(x + mapView.getWidth() / 2.0), (int) Math.round(y + mapView.getHeight() / 2.0));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double world = worldSize(mapView.getZoomLevel());
		double scale = world / 256.0;
		double wx = mapView.centerX * scale + x - mapView.getWidth() / 2.0;
		double wy = mapView.centerY * scale + y - mapView.getHeight() / 2.0;
		double longitude = wx / world * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / world))));
		return new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / EQUATOR_METERS * worldSize(mapView.getZoomLevel()));
	}
}
