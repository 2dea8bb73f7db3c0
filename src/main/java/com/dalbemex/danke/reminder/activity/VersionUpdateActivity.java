/*
 * Shows the version notice at the end of the welcome guide and decides the next screen when the
 * confirm button is pressed. With a network and no "isUpdate" extra, it shows a loading dialog and
 * asks the server whether this device already has a client. It then opens UserInitActivity with
 * that answer as isOldUser and records guide series 3. Otherwise it goes straight to the main
 * activity with the current extras and records guide series 4. All key events are swallowed.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.json.Result;
import com.dalbemex.danke.reminder.util.ActivityUtil;
import com.dalbemex.danke.reminder.util.ConnectionTools;
import com.dalbemex.danke.reminder.util.DeviceUtil;
import com.dalbemex.danke.reminder.util.Setting;

public class VersionUpdateActivity extends Activity implements View.OnClickListener {
	private TextView verion_confirm;
	private Context mContext;
	private IDaJsonService jsonService;
	/**
	 * Read from the "isUpdate" extra. When true, the server check is skipped even if a network is
	 * available.
	 */
	boolean isUpdate = false;
	LoadingDialog dialogLoad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_update);
		mContext = this;
		jsonService = new DaJsonServiceImpl();
		verion_confirm = (TextView) findViewById(R.id.verion_confirm);
		verion_confirm.setOnClickListener(this);
		if(getIntent() != null){
			isUpdate = getIntent().getBooleanExtra("isUpdate",false);
		}
	}
	private void isExistsUser(){
		dialogLoad = new LoadingDialog(mContext);
		// Dismissed in onPostExecute before leaving, or in onDestroy if the screen goes first.
		dialogLoad.showDialog(13);
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Result<Boolean> resout = jsonService.clientIsExists(DeviceUtil.getDeviceId(mContext));
				// Only a response with errorCode 0 and a payload of true counts as an existing
				// user. For example, errorCode 0 with false, errorCode 1, or a null payload all
				// give false, so those cases are routed as a new user.
				if (resout.errorCode == 0 && resout.t != null && resout.t.booleanValue()) {
					return true;
				}else{
					return false;
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (dialogLoad != null && dialogLoad.isShowing()) {
					dialogLoad.dismiss();
				}
				
				// Opens the choice screen whatever the answer, with the answer in the isOldUser
				// extra.
				Intent intent = new Intent(mContext,UserInitActivity.class);
				intent.putExtra("isOldUser", result);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
				finish();
				super.onPostExecute(result);
			}
		};
		task.execute();
	}
	@Override
	protected void onDestroy() {
		if (dialogLoad != null && dialogLoad.isShowing()) {
			dialogLoad.dismiss();
		}
		super.onDestroy();
	}

	// 屏蔽所有按键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.verion_confirm:
			// Example: network up and isUpdate false leads to the server check. Network down, or
			// isUpdate true, leads straight to the main activity.
			if (ConnectionTools.isNetworkAvailable(mContext) && !isUpdate) {
				isExistsUser();
				// Guide series 3 is recorded as soon as the task starts, before its result
				// arrives.
				Setting.setGuideSeries(mContext, 3);
			} else {
				ActivityUtil.getInstance(mContext).startMainActivity(mContext, getIntent().getExtras());
				overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
				finish();
				Setting.setGuideSeries(mContext, 4);
			}
			break;

		default:
			break;
		}
	}
}
