package com.dalbemex.danke.reminder.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.util.Global;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public boolean isInWx =  false;
	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
       
        setContentView(R.layout.mine_wx_call);
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
    	Global.getInstance().setwxActivity(this);
    	// 接收微信客户端启动时发过来的消息，{@link #onResp} @see com.tencent.mm.sdk.openapi#handleIntent
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        //这里对微信发过来的数据做处理
        api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case 3: // 微信向第三方应用请求消息
			if(Global.getInstance().getMainActivity()!=null){
				Global.getInstance().getMainActivity().isFromChat = true;
			}
			//实际就表示来自于wx的返回了
			goToGetMsg();
			break;
		default:
			break;
		}
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		finish();
		if(Global.getInstance().getMainActivity()!=null&&Global.getInstance().getMainActivity().isFromChat){
			Global.getInstance().getMainActivity().isFromChat = false;
			Global.getInstance().getMainActivity().finshActivity();
		}
		overridePendingTransition(R.anim.starting_enter_anim, R.anim.starting_exit_anim);
    }

	private void goToGetMsg() {
		isInWx = true;
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
        finish();
        overridePendingTransition(R.anim.starting_enter_anim, R.anim.starting_exit_anim);
	}

}
