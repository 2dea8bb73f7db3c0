/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKPoiResult (vendor jar not available here).
 * A search result, filled by the SDK's geo service; this stand-in's MKSearch answers "no result",
 * so none is filled here. Only the members the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	int numPages;
	final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
	final ArrayList<MKCityListInfo> cities = new ArrayList<MKCityListInfo>();

	public int getNumPages() {
		return numPages;
	}

	public int getCurrentNumPois() {
		return pois.size();
	}

	public MKPoiInfo getPoi(int index) {
		return pois.get(index);
	}

	public int getCityListNum() {
		return cities.size();
	}

	public MKCityListInfo getCityListInfo(int index) {
		return cities.get(index);
	}
}
