/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKSearch (vendor jar not available here).
 * The SDK sends each search to Baidu's geo service and answers on the main thread. That service is not
 * here, and no address data is: reverse geocoding answers, posted to the main looper, with an MKAddrInfo
 * computed from the point it was given (that point, and its coordinates in degrees as the address text;
 * no POIs, no address components). Every other search answers with no result and the SDK's
 * "result not found" error (MKEvent.ERROR_RESULT_NOT_FOUND, 100). POI searches report the POI-list
 * type (11). Only the members the app calls.
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class MKSearch {
	static final int ERROR_RESULT_NOT_FOUND = 100;
	static final int TYPE_POI_LIST = 11;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	/** Answers the listener on the main looper; only reverse geocoding (kind 0) uses the point. */
	private int answer(final int kind, final GeoPoint point) {
		final MKSearchListener l = listener;
		if (l == null) {
			return -1;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (kind) {
				case 0:
					MKAddrInfo info = new MKAddrInfo();
					info.geoPt = point;
					info.strAddr = String.format(Locale.US, "%.6f, %.6f", point.getLatitudeE6() / 1e6,
							point.getLongitudeE6() / 1e6);
					l.onGetAddrResult(info, 0);
					break;
				case 1:
					l.onGetPoiResult(null, TYPE_POI_LIST, ERROR_RESULT_NOT_FOUND);
					break;
				case 2:
					l.onGetDrivingRouteResult(null, ERROR_RESULT_NOT_FOUND);
					break;
				case 3:
					l.onGetWalkingRouteResult(null, ERROR_RESULT_NOT_FOUND);
					break;
				default:
					l.onGetTransitRouteResult(null, ERROR_RESULT_NOT_FOUND);
					break;
				}
			}
		});
		return 0;
	}

	public int reverseGeocode(GeoPoint point) {
		return answer(0, point);
	}

	public int poiSearchInCity(String city, String key) {
		return answer(1, null);
	}

	public int goToPoiPage(int page) {
		return answer(1, null);
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		return answer(2, null);
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		return answer(3, null);
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		return answer(4, null);
	}
}
