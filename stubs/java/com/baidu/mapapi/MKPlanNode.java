/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKPlanNode (vendor jar not available here).
 * Only the members the app calls.
 */
package com.baidu.mapapi;

public class MKPlanNode {
	public GeoPoint pt;
}
