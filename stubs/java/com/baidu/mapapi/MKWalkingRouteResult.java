/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKWalkingRouteResult (vendor jar not available here).
 * A search result, filled by the SDK's geo service; this stand-in's MKSearch answers "no result",
 * so none is filled here. Only the members the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKWalkingRouteResult {
	final ArrayList<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

	public int getNumPlan() {
		return plans.size();
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
