/*
 * Stand-in for the WeChat open SDK interface com.tencent.mm.sdk.openapi.IWXAPIEventHandler (vendor jar not available here).
 * No WeChat app is installed here; see WXAPIFactory. Only the members the app calls or uses.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
