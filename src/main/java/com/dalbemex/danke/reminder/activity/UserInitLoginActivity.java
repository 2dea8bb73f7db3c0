/*
 * Logs in to an existing account: a background task sends the device id, account name and password
 * to the JSON service. On success it opens the main screen. The isNetFromWrongToOk and isNotLine
 * flags are read from the launching intent in onCreate and forwarded on every route onward. A
 * successful login stores the returned client in the Global singleton and finishes
 * UserInitActivity through its static reference. A loading dialog is shown before the task starts
 * and dismissed when it ends.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.dialog.ErrorDialog;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.json.Result;
import com.dalbemex.danke.reminder.util.ActivityUtil;
import com.dalbemex.danke.reminder.util.ConnectionTools;
import com.dalbemex.danke.reminder.util.DeviceUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;

public class UserInitLoginActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	private EditText edit_account_name, edit_account_pass;
	private TextView text_back, text_login, text_new_account;
	private IDaJsonService jsonService;
	/**
	 * Both flags come from intent extras and default to false. UserInitActivity's old-account
	 * route supplies only isNetFromWrongToOk, so when launched from there isNotLine stays false.
	 */
	private boolean isNetFromWrongToOk = false,isNotLine = false;
	/**
	 * A new dialog is created for each login attempt and dismissed at the end of onPostExecute.
	 */
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_user_init_login);
		mContext = this;
		jsonService = new DaJsonServiceImpl();
		if(getIntent() != null){
			isNetFromWrongToOk = getIntent().getBooleanExtra("isNetFromWrongToOk",false);
			isNotLine = getIntent().getBooleanExtra("isNotLine", false);
		}
		initUI();
		super.onCreate(savedInstanceState);
	}

	private void initUI() {
		text_back = (TextView) findViewById(R.id.text_back);
		edit_account_name = (EditText) findViewById(R.id.edit_account_name);
		edit_account_pass = (EditText) findViewById(R.id.edit_account_pass);
		text_login = (TextView) findViewById(R.id.text_login);
		text_new_account = (TextView) findViewById(R.id.text_new_account);
		text_login.setOnClickListener(this);
		text_new_account.setOnClickListener(this);
		text_back.setOnClickListener(this);
		// The keyboard request is posted to the main-thread handler 100 ms later, so it runs after
		// onCreate has returned and the field is attached.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				 showSoftInput(edit_account_name);
			}
		}, 100);
		edit_account_name.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching either field clears the error markers on both fields. Returning false
				// lets the EditText still handle the touch for focus and cursor placement.
				edit_account_name.setError(null);
				edit_account_pass.setError(null);
				showSoftInput(edit_account_name);
				return false;
			}
		});
		edit_account_pass.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edit_account_name.setError(null);
				edit_account_pass.setError(null);
				return false;
			}
		});
	}
	private void showSoftInput(EditText text){
		InputMethodManagerUtil.showSoftInput(mContext, text);
	}
	private void hideSoftInput(EditText text){
		InputMethodManagerUtil.hidenSoftInput(mContext, text);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_back:
			finshAnimation();
			break;
			
		case R.id.text_login:
			// Appending an empty string turns the Editable into a String for the emptiness checks.
			String name = edit_account_name.getText()+"";
			String pass = edit_account_pass.getText()+"";
			// There are four outcomes. Both fields filled: hide the keyboard, show the loading
			// dialog and start the request. Only the name filled: the password field shakes. Only
			// the password filled: the name field shakes. Both empty: the name field shakes too.
			if(StringUtil.isNotNullOrEmpty(name) && StringUtil.isNotNullOrEmpty(pass)){
				hideSoftInput(edit_account_name);
				dialog = new LoadingDialog(mContext);
				dialog.showDialog(9);
				synchronousDate();
			}else if(StringUtil.isNotNullOrEmpty(name) && StringUtil.isNullOrEmpty(pass)){
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_textview_shake);
				edit_account_pass.startAnimation(animation);
			}else if(StringUtil.isNotNullOrEmpty(pass) && StringUtil.isNullOrEmpty(name)){
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_textview_shake);
				edit_account_name.startAnimation(animation);
			}else{
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_textview_shake);
				edit_account_name.startAnimation(animation);
			}
			break;
			
		case R.id.text_new_account:
			// Reuses this activity's intent, so the main activity gets the original extras plus
			// isFirstUser, isNetFromWrongToOk and isNotLine.
			Intent new_intent = getIntent();
			new_intent.putExtra("isFirstUser", true);
			new_intent.putExtra("isNetFromWrongToOk",isNetFromWrongToOk);
			new_intent.putExtra("isNotLine", isNotLine);
			ActivityUtil.getInstance(mContext).startMainActivity(mContext, new_intent.getExtras());
			finish();
			overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
			
			break;

		default:
			break;
		}
	}
	private void synchronousDate(){
		// The bind request runs off the UI thread, and its Result is handed to onPostExecute on
		// the UI thread.
		AsyncTask<Void, Void, Result<ClientVO>> asyncTask = new AsyncTask<Void, Void, Result<ClientVO>>() {
			@Override
			protected Result<ClientVO> doInBackground(Void... params) {
				ClientVO clientVo = new ClientVO();
				clientVo.setDeviceId(DeviceUtil.getDeviceId(mContext));
				// The field text is read again when the task runs, not taken from the checked
				// values in onClick.
				clientVo.setId("" + edit_account_name.getText());
				clientVo.setPassword("" + edit_account_pass.getText());
				Result<ClientVO> returnVO = jsonService.bindClient(clientVo);
				return returnVO;
			}

			@Override
			protected void onPostExecute(Result<ClientVO> result) {
				// Network availability is checked after the request returns. Traced cases:
				// errorCode 1, or no network at this moment, shows error dialog 4. errorCode 0
				// with a null payload shows dialog 2. errorCode 0 with a client and the network up
				// leads to the main screen. Any other errorCode shows no dialog and only closes
				// the loading dialog.
				if (result.errorCode == 1 || !ConnectionTools.isNetworkAvailable(mContext)) {
					new ErrorDialog(mContext, R.layout.view_tv_title, null, null,
							UserInitLoginActivity.this).showDialog(4);
				} else if (result.errorCode == 0) {
					if (result.t == null) {
						new ErrorDialog(mContext, R.layout.view_tv_title, null, null,
								UserInitLoginActivity.this).showDialog(2);
					} else {
						// Stores the returned client in the Global singleton before the main
						// activity starts.
						Global.getInstance().setClientVo(result.t);
						Intent login_intent = getIntent();
						login_intent.putExtra("isOldLogin", true);
						login_intent.putExtra("isNetFromWrongToOk",isNetFromWrongToOk);
						login_intent.putExtra("isNotLine", isNotLine);
						ActivityUtil.getInstance(mContext).startMainActivity(mContext, login_intent.getExtras());
						// Closes the choice screen that opened this one so it is not left in the
						// back stack. The static reference is null once that screen has been
						// destroyed.
						if (UserInitActivity.activity != null) {
							UserInitActivity.activity.finish();
						}
						overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
					}
				}
				// Runs after every branch, so the loading dialog is closed whatever the outcome.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				super.onPostExecute(result);
			}
		};
		asyncTask.execute();
	}
	@Override
	public void onBackPressed() {
		finshAnimation();
		super.onBackPressed();
	}

	/**
	 * The back button and the back text both come here. Its exit transition differs from the
	 * forward transition used by the other routes.
	 */
	public void finshAnimation() {
		finish();
		overridePendingTransition(R.anim.activity_immediate, R.anim.activity_zompout);
	}
}
