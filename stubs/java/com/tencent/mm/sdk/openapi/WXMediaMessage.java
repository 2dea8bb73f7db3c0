/*
 * Stand-in for the WeChat open SDK class com.tencent.mm.sdk.openapi.WXMediaMessage (vendor jar not available here).
 * No WeChat app is installed here; see WXAPIFactory. Only the members the app calls or uses.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
