/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKRoutePlan (vendor jar not available here).
 * A search result, filled by the SDK's geo service; this stand-in's MKSearch answers "no result",
 * so none is filled here. Only the members the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKRoutePlan {
	int distance;
	final ArrayList<MKRoute> routes = new ArrayList<MKRoute>();

	public int getDistance() {
		return distance;
	}

	public int getNumRoutes() {
		return routes.size();
	}

	public MKRoute getRoute(int index) {
		return routes.get(index);
	}
}
