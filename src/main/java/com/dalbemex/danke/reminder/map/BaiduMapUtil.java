/*
 * Wraps the Baidu map SDK: it holds one shared BMapManager, gets the device position once and runs
 * POI keyword searches that page through results city by city. getMapManager must run before a
 * SearchHandler is built, because the handler initialises MKSearch with the static bMapManager.
 * createSearchHandler does this and also starts a location request if no position is known or
 * pending. The fix is stored in static myPt in Baidu coordinates. A SearchHandler reverse-geocodes
 * that point to find the user's city and lists that city's results first.
 */
package com.dalbemex.danke.reminder.map;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKCityListInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaiduMapUtil {

	/**
	 * Only logs the network and permission error codes the SDK reports.
	 */
	private static class MyGeneralListener implements MKGeneralListener {
		public MyGeneralListener(Context context) {
		}

		@Override
		public void onGetNetworkState(int iError) {
			Log.d("MyGeneralListener", "onGetNetworkState error is " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d("MyGeneralListener", "onGetPermissionState error is "
					+ iError);
		}
	}

	private static BMapManager bMapManager = null;
	private static String mStrKey = "YOUR_BAIDU_MAP_KEY";

	/**
	 * Creates and initialises the manager on first use with the application context, so it holds
	 * no Activity. Later calls return the same instance until destory clears it.
	 */
	public static BMapManager getMapManager(Context context) {
		if (bMapManager == null) {
			bMapManager = new BMapManager(context.getApplicationContext());
			bMapManager.init(mStrKey, new MyGeneralListener(context));
		}
		return bMapManager;
	}

	/**
	 * Nulling the field lets the next getMapManager call build a fresh manager.
	 */
	public static void destory() {
		if (bMapManager != null) {
			bMapManager.destroy();
		}
		bMapManager = null;
	}

	private static GeoPoint myPt = null;
	/**
	 * True from registering for updates until the first fix, so createSearchHandler does not start
	 * a second request.
	 */
	private static boolean isLocating = false;

	/**
	 * Codes sent to the handler given to initMyPostion; the SUCCESS message carries the GeoPoint
	 * in msg.obj.
	 */
	public static int GET_MY_LOCATION_SUCCESS = 1;
	public static int GET_MY_LOCATION_NOTPROVIDER = 2;
	public static int GET_MY_LOCATION_TIMEOUT = 3;
	public static int GET_MY_LOCATION_ERROR = 4;

	/**
	 * GeoPoint stores degrees times 1e6 as ints, so latitude 39.915 becomes 39915000. The point is
	 * then converted from WGS84 to Baidu coordinates through a Bundle.
	 */
	private static void initMyLocation(Location location) {
		GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1e6),
				(int) (location.getLongitude() * 1e6));
		Bundle b = CoordinateConvert.fromWgs84ToBaidu(pt);
		GeoPoint p2 = CoordinateConvert.bundleDecode(b);
		myPt = p2;
	}

	/**
	 * Picks the best enabled provider for fine, low-power fixes and listens for updates. When
	 * handler and isTimeout are given, a missing provider, a fix or an exception clears isTimeout
	 * and sends the matching GET_MY_LOCATION code.
	 */
	private static void initMyPostion(final Context context,
			final Handler handler, final AtomicBoolean isTimeout) {

		try {
			final LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider == null) {
				if (handler != null && isTimeout != null) {
					isTimeout.set(false);
					handler.sendEmptyMessage(GET_MY_LOCATION_NOTPROVIDER);
				}
				return;
			}

			// Asks for updates at most every 1000 ms or 100 m. Only the first non-null fix is
			// used, because the listener unregisters itself on it.
			locationManager.requestLocationUpdates(provider, 1000, 100,
					new LocationListener() {

						@Override
						public void onStatusChanged(String provider,
								int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

						@Override
						public void onLocationChanged(Location location) {
							if (location != null) {
								initMyLocation(location);
								locationManager.removeUpdates(this);
								isLocating = false;
								if (handler != null && isTimeout != null) {
									isTimeout.set(false);
									Message msg = handler.obtainMessage();
									msg.what = GET_MY_LOCATION_SUCCESS;
									msg.obj = myPt;
									msg.sendToTarget();
								}
							}
						}
					});
			// Set only after registration succeeds, so if the request throws, isLocating stays
			// false and a later call tries again.
			isLocating = true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (handler != null && isTimeout != null) {
				isTimeout.set(false);
				handler.sendEmptyMessage(GET_MY_LOCATION_ERROR);
			}
		}

	}

	public interface SearchTargetCallback {
		public void onSearchResult(List<MKPoiInfo> list, String city);
	}

	/**
	 * Holds the paging state of one search. cityIndex points at the next city in allCity, and
	 * currentPage and pageCount track the page within currentCity.
	 */
	public static class SearchHandler {
		final MKSearch search = new MKSearch();
		SearchTargetCallback callback;
		String target;
		List<String> allCity;
		int cityIndex;
		List<MKPoiInfo> currentResult;
		int resultCountInCity;
		int pageCount;
		String currentCity;
		private int currentPage;
		/**
		 * stopCallback clears this so that results still arriving from the SDK no longer reach the
		 * caller.
		 */
		boolean isCallback = true;

		public SearchHandler(String target, SearchTargetCallback callback) {
			// The listener drives the flow. An address result sets myCity and starts a search with
			// no city, a city-list result (type 7) orders the cities and searches the first one,
			// and a POI result (type 11) goes to the callback.
			search.init(bMapManager, new MKSearchListener() {
				private String myCity = null;

				@Override
				public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
						int arg1) {
				}

				@Override
				public void onGetTransitRouteResult(MKTransitRouteResult arg0,
						int arg1) {
				}

				@Override
				public void onGetPoiResult(MKPoiResult result, int type,
						int error) {
					// A result with an error is dropped without calling back.
					if (error != 0) {
						return;
					}
					// 7: result is a list of cities
					if (type == 7) {
						int cityCount = result.getCityListNum();
						boolean isContainsMyCity = false;
						if (cityCount > 0) {
							for (int i = 0; i < cityCount; i++) {
								MKCityListInfo info = result.getCityListInfo(i);
								// The user's city is held out of the loop and put at index 0, so
								// [A, Mine, B] becomes [Mine, A, B]. If myCity is null, every city
								// is added in the order returned.
								if (!info.city.equals(myCity)) {
									allCity.add(info.city);
								} else {
									isContainsMyCity = true;
								}
							}
							if (isContainsMyCity) {
								currentCity = myCity;
								allCity.add(0, myCity);
							} else {
								currentCity = allCity.get(0);
							}
							// cityIndex starts at 1 because allCity.get(0) is the city being
							// searched now.
							cityIndex = 1;
							searchInCity(currentCity);
							return;
						}
					// 11: result is a list of POIs
					} else if (type == 11) {
						// Collects only the POIs of the current page; pageCount is what
						// searchNextPage checks.
						resultCountInCity = result.getCurrentNumPois();
						pageCount = result.getNumPages();
						currentResult = new ArrayList<MKPoiInfo>();
						for (int i = 0; i < resultCountInCity; i++) {
							MKPoiInfo info = result.getPoi(i);
							currentResult.add(info);
						}
						if (isCallback) {
							callback.onSearchResult(currentResult,
									currentCity);
						}
						return;
					}

				}

				@Override
				public void onGetDrivingRouteResult(
						MKDrivingRouteResult arg0, int arg1) {
				}

				@Override
				public void onGetBusDetailResult(MKBusLineResult result,
						int iError) {
				}

				@Override
				public void onGetAddrResult(MKAddrInfo res, int error) {
					if (error != 0 || res == null
							|| res.addressComponents == null) {
						return;
					}
					// Once the city is known, the search with no city starts, and its city-list
					// answer lets this city be put first.
					myCity = res.addressComponents.city;
					search.poiSearchInCity("", target);
				}

				@Override
				public void onGetSuggestionResult(MKSuggestionResult arg0,
						int arg1) {
				}

				@Override
				public void onGetPoiDetailSearchResult(int arg0, int arg1) {
				}

				@Override
				public void onGetRGCShareUrlResult(String arg0, int arg1) {

				}
			});
			// Without a known position the search starts at once, and no city is put first.
			if (myPt != null) {
				search.reverseGeocode(myPt);
			} else {
				search.poiSearchInCity("", target);
			}
			// The listener reads callback, target and allCity, which are assigned only after the
			// search above is issued.
			this.callback = callback;
			this.target = target;
			this.allCity = new ArrayList<String>();
		}

		/**
		 * Goes to the next page in the current city, or, once that city is used up, to the next
		 * city in allCity with the page reset to 0. With pageCount 3, pages 1 and 2 load before
		 * the next city does.
		 */
		public void searchNextPage() {
			if (currentPage + 1 < pageCount) {
				currentPage++;
				search.goToPoiPage(currentPage);
			} else if (hasNext()) {
				String city = allCity.get(cityIndex);
				cityIndex++;
				searchInCity(city);
			}
		}

		public boolean hasNext() {
			// True while a page or a city remains. currentPage 2 with pageCount 3, and cityIndex 2
			// with two cities, gives false.
			return currentPage + 1 < pageCount || cityIndex < allCity.size();
		}

		public void stopCallback() {
			isCallback = false;
		}

		final void searchInCity(String city) {
			this.currentCity = city;
			this.currentPage = 0;
			search.poiSearchInCity(city, target);
		}
	}

	/**
	 * Makes sure the manager exists before SearchHandler uses it, and starts locating without a
	 * handler when no position is known or pending. The first search can therefore run before the
	 * fix arrives.
	 */
	public static SearchHandler createSearchHandler(final Context context,
			String target, SearchTargetCallback callback) {
		getMapManager(context);
		if (myPt == null && !isLocating) {
			initMyPostion(context, null, null);
		}
		SearchHandler s = new SearchHandler(target, callback);
		return s;
	}

}
