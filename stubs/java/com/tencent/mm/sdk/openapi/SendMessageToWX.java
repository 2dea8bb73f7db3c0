/*
 * Stand-in for the WeChat open SDK class com.tencent.mm.sdk.openapi.SendMessageToWX (vendor jar not available here).
 * No WeChat app is installed here; see WXAPIFactory. Only the members the app calls or uses.
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		public WXMediaMessage message;

		/** The SDK's ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX. */
		@Override
		public int getType() {
			return 2;
		}
	}
}
