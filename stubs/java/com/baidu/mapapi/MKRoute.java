/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKRoute (vendor jar not available here).
 * A search result, filled by the SDK's geo service; this stand-in's MKSearch answers "no result",
 * so none is filled here. Only the members the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKRoute {
	int distance;
	final ArrayList<MKStep> steps = new ArrayList<MKStep>();

	public int getDistance() {
		return distance;
	}

	public int getNumSteps() {
		return steps.size();
	}

	public MKStep getStep(int index) {
		return steps.get(index);
	}
}
