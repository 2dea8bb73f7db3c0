/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKPoiInfo (vendor jar not available here).
 * A search result, filled by the SDK's geo service; this stand-in's MKSearch answers "no result",
 * so none is filled here. Only the members the app calls.
 */
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public String address;
	public GeoPoint pt;
}
