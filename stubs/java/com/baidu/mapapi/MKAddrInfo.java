/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKAddrInfo (vendor jar not available here).
 * A reverse-geocode result, filled by the SDK's geo service; this stand-in's MKSearch fills only geoPt
 * and strAddr (the point's coordinates), as no address data is here. Only the members the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents;
	public ArrayList<MKPoiInfo> poiList;
}
