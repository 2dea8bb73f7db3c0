/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKTransitRoutePlan (vendor jar not available here).
 * A search result, filled by the SDK's geo service; this stand-in's MKSearch answers "no result",
 * so none is filled here. Only the members the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKTransitRoutePlan {
	int distance;
	final ArrayList<MKLine> lines = new ArrayList<MKLine>();
	final ArrayList<MKRoute> routes = new ArrayList<MKRoute>();

	public int getDistance() {
		return distance;
	}

	public int getNumLines() {
		return lines.size();
	}

	public MKLine getLine(int index) {
		return lines.get(index);
	}

	public int getNumRoute() {
		return routes.size();
	}

	public MKRoute getRoute(int index) {
		return routes.get(index);
	}
}
