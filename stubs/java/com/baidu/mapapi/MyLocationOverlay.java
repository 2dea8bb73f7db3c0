/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MyLocationOverlay (vendor jar not available
 * here). Takes the device's position from Android's LocationManager (best enabled provider, its last
 * known fix, then updates while enabled), converted with CoordinateConvert, and draws it as a dot.
 * There is no compass. Only the members the app calls.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MyLocationOverlay extends Overlay {
	private final LocationManager locationManager;
	private final MapView mapView;
	private GeoPoint myLocation;
	private boolean enabled;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	private void setLocation(Location location) {
		if (location != null) {
			GeoPoint wgs84 = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
			myLocation = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(wgs84));
			mapView.postInvalidate();
		}
	}

	/** Returns false when no location provider is enabled or the app may not use one. */
	public boolean enableMyLocation() {
		if (enabled) {
			return true;
		}
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			return false;
		}
		try {
			setLocation(locationManager.getLastKnownLocation(provider));
			locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
		} catch (SecurityException e) {
			return false;
		}
		enabled = true;
		return true;
	}

	public void disableMyLocation() {
		if (enabled) {
			locationManager.removeUpdates(listener);
			enabled = false;
		}
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** No compass here: always false. */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (myLocation != null && !shadow) {
			Point p = mapView.getProjection().toPixels(myLocation, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFF2F7DE1);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
	}
}
