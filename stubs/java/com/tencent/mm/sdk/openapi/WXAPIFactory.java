/*
 * Stand-in for the WeChat open SDK class com.tencent.mm.sdk.openapi.WXAPIFactory (vendor jar not
 * available here). The SDK's IWXAPI talks to the installed WeChat app. No WeChat is installed here, so
 * the API made here says so: isWXAppInstalled() is false, registerApp and sendReq return false (nothing
 * to register with or send to), and handleIntent finds no WeChat message in an intent (returns false,
 * calls no handler). Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}
}
