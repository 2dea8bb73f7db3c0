/*
 * Stand-in for the WeChat open SDK interface com.tencent.mm.sdk.openapi.IWXAPI (vendor jar not available here).
 * No WeChat app is installed here; see WXAPIFactory. Only the members the app calls or uses.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
