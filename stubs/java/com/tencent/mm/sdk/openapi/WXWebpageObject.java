/*
 * Stand-in for the WeChat open SDK class com.tencent.mm.sdk.openapi.WXWebpageObject (vendor jar not available here).
 * No WeChat app is installed here; see WXAPIFactory. Only the members the app calls or uses.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
