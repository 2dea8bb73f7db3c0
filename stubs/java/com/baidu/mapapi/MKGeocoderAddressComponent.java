/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MKGeocoderAddressComponent (vendor jar not available here).
 * A search result, filled by the SDK's geo service; this stand-in's MKSearch has no address data,
 * so it leaves none filled. Only the members the app calls.
 */
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
}
