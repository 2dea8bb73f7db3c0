/*
 * Shows, edits and saves the device's own profile, which is the Friend record with id MEID. The
 * screen also lets the user set or change a password, switch the online flag and run account sync
 * sequences for the new_account, old_account, login and account-change actions. onCreate builds
 * the services, wires the views, loads the profile and registers a receiver that reloads it.
 * Leaving by swipe, back key or the back button validates the form and writes changed fields
 * through friendDbService. Each account action runs a chain of Global callbacks that advances
 * currentLoadDate and the text of a LoadingDataDialog, while receivehandler ticks once a second to
 * time out the first network step. The three inner dialogs share the activity's fields, notably
 * waitNetworkAnim, isShowSoft, currentAccount and the dialog references.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.ImageUtil;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.dialog.ErrorDialog;
import com.dalbemex.danke.reminder.dialog.FirstLoginDialog;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.json.Result;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.receiver.AsyncUserinfoFinishReceiver;
import com.dalbemex.danke.reminder.receiver.IAsyncUserinfo;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.FriendAnimation;
import com.dalbemex.danke.reminder.util.CameraPictureTools;
import com.dalbemex.danke.reminder.util.ConnectionTools;
import com.dalbemex.danke.reminder.util.ContactUtils;
import com.dalbemex.danke.reminder.util.DeviceUtil;
import com.dalbemex.danke.reminder.util.DimenUtil;
import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.PhotoUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfoActivity extends FragmentActivity implements
		View.OnClickListener, IAsyncUserinfo {
	/**
	 * Three-thread pool that runs the head image download started in initData. destoryParams shuts
	 * it down with shutdownNow, so a download still queued at destroy is dropped and a running one
	 * receives an interrupt.
	 */
	private ExecutorService executorService;
	private Context mContext;
	/**
	 * text_line_user and text_not_line_user form the online/offline indicator painted by initState
	 * and onClick. txt_userinfo_account shows the server id wrapped as "( id )", a format
	 * AccountChangeDialog relies on when it strips the id back out.
	 */
	private TextView text_send, txt_userinfo_account, old_account,
			new_account, account_change, old_login_account,text_not_line_user,text_line_user,rad_userinfo_pass;
	private View img_userinfo_camera, flayout_setting_contact_head;
	private ImageView img_userinfo_back, img_userinfo_head, img_old_account,userifo_img_line;
	/**
	 * currentView holds the last edit field the user touched, set by the touch listeners in
	 * initUI; img_userinfo_back uses it to hide the keyboard before it will leave. With an
	 * existing password the three password fields mean old, new and repeat; without one only the
	 * first two are shown, as new and repeat.
	 */
	private EditText edit_userinfo_nickname_edit, edit_userinfo_pass_edit,edit_userinfo_pass_edit_three,edit_userinfo_pass_edit_two,
			edit_userinfo_qq_edit, edit_userinfo_weibo_xinlang_edit,
			edit_userinfo_gmail_edit, edit_userinfo_phone_edit,currentView;
	private RadioButton rad_userinfo_female, rad_userinfo_male;
	private LinearLayout layout_pass_set;
	private LinearLayout layout_user_is_line,userifo_layout_pass,layout_new_account;
	private IFriendDBService friendDbService;
	/**
	 * nowUser is the copy saveUserinfo edits; oldUser is the baseline it is compared against with
	 * equals to decide whether a database write is needed.
	 */
	private Friend nowUser, oldUser;
	/**
	 * Set when a new head image is chosen, through onActivityResult or setUserinfoHead. A non-null
	 * value makes saveUserinfo move the crop file into the photo directory. destoryParams recycles
	 * it.
	 */
	private Bitmap headBitmap;
	/**
	 * Byte lengths of the old and new local head files, where -1 means no file was measured.
	 * saveUserinfo treats a differing length as a change even when the Friend fields are equal.
	 */
	private long headIconOld = -1 ,headIconNew = -1;
	private IDaJsonService jsonService;
	/**
	 * Activity-wide spinner handle. LoadingDataDialog stores its spinner here, and both
	 * LoadingDataDialog.dismiss and LoginDialog.dismiss stop it. AccountChangeDialog declares its
	 * own field of the same name, which hides this one inside that class.
	 */
	private AnimationDrawable waitNetworkAnim;
	/**
	 * States of AccountChangeDialog. changeView stores the current one in currentAccount, which
	 * starts at -1, and the dialog's onClick uses it to pick the next step.
	 */
	private int ACCOUNT_NO_PASS = 0, ACCOUNT_CHANGE_CONFIRM = 1,
			ACCOUNT_NEW_INFO = 2, ACCOUNT_CHANGE_ING = 3,
			ACCOUNT_CHANGE_BEGIN_USERT = 4, ACCOUNT_CHANGE_NOT_ONLINE = 5;
	private int currentAccount = -1;
	private AsyncUserinfoFinishReceiver asyncFinishReceiver;
	/**
	 * Set by AccountChangeDialog's touch listeners and by its ACCOUNT_NEW_INFO state. Read by both
	 * dialogs' back-key handling to hide the keyboard before dismissing.
	 */
	private boolean isShowSoft = false;
	/**
	 * Collapsed panel heights in pixels: height for the two-field layout (no password yet) and
	 * hasHeight for the three-field layout. They are applied as negative bottom margins on
	 * layout_pass_set.
	 */
	private int height = 0,hasHeight = 0;
	/**
	 * isUserHasPassword selects the two- or three-field layout and is rewritten by
	 * clientIsHasPassword, the open/hide helpers and savePasss. syncData is true only while the
	 * new-user chain waits for manuallySyncTasks, so that one of syncHandler or delayHandler
	 * finishes it.
	 */
	private boolean isShowPass = false ,isUserHasPassword = false,syncData = false;
	/**
	 * overTime is the timeout in one-second ticks, the resource's minutes times 60; timerNum
	 * counts ticks from 1 in receivehandler. Example: a resource value of 2 gives 120, which is
	 * reached after 119 ticks.
	 */
	private int overTime = 0 ,timerNum = 1;
	AccountChangeDialog accountDialog = null;
	LoginDialog loginDialog = null;
	/**
	 * Step the running sync chain has reached, using the ids below; -1 means none or finished.
	 * dialogDissMiss persists it through Setting.setIsOverTimeState, and onWindowFocusChanged
	 * shows the guide only when the stored value is -1.
	 */
	private int currentLoadDate = -1 ;
	/**
	 * Step ids for the sync chains. LoadingDataDialog.refreshView maps each id to a progress
	 * string, except syncUserInfo, which leaves the text as it is; currentLoadDate stores them.
	 */
	private int syncUserInfo = 0, getAccountInfoFromHttp = 1, sysFriend = 2,
			sysTask = 3, sysHolidayTask = 4, clearHistroyInfo = 5, 
			sysBirthdayTask = 6, sysOfflineTask = 7;
	/**
	 * True from the start of a sync chain until its first step (account info) succeeds or
	 * dialogDissMiss runs. receivehandler keeps ticking only while it is true, so the timeout
	 * covers just that first step.
	 */
	private boolean isShowDialog = true;
	LoadingDataDialog dialogLoad = null;
	/**
	 * True while animateQuickedit's fade runs. During that time back handling skips the panel and
	 * goes straight to finshAnimation.
	 */
	private boolean isAnimation = false;
	/**
	 * Swipe tracking for dispatchTouchEvent: the down position, whether this gesture already
	 * triggered an exit, and the platform touch slop in pixels.
	 */
	float downX = 0, downY = 0;
	boolean swipeHandled = false;
	int touchSlop = 0;
	/**
	 * guideFrameOffset is 4 dp in pixels, padding added around account_change when the guide
	 * frames it. statusHeight is subtracted to turn window coordinates into coordinates below the
	 * status bar.
	 */
	private int guideFrameOffset;
	private int statusHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		Global.getInstance().setUserinfoActivity(this);
		guideFrameOffset = DimenUtil.dip2px(this, 4);
		statusHeight = ViewUtil.getStatusBarHeight(this);
		mContext = this;
		isShowPass = false;
		height = mContext.getResources().getDimensionPixelSize(R.dimen.quick_edit_height);
		hasHeight = mContext.getResources().getDimensionPixelSize(R.dimen.quick_edit_has_height);
		// The resource holds minutes; multiplying by 60 gives the one-second ticks counted in
		// receivehandler.
		overTime = getResources().getInteger(R.integer.FirstLoginOverTime) * 60;
		initParams();
		initUI();
		initState(Setting.getIsOnLine(mContext));
		initData(true);
		registerReceiver();
	}

	/**
	 * Paints the two-segment online/offline indicator. The active label gets the redline_start_h
	 * background and white text, the other the onoffline_bg_n background and gray text. onClick
	 * for layout_user_is_line repeats this painting when it flips Setting.getIsOnLine.
	 */
	private void initState(boolean isCurrentLine) {
		if (isCurrentLine) {
			text_line_user.setBackgroundResource(R.drawable.redline_start_h);
			text_not_line_user.setBackgroundResource(R.drawable.onoffline_bg_n);
			text_line_user.setTextColor(mContext.getResources()
					.getColor(R.color.white));
			text_not_line_user.setTextColor(mContext.getResources()
					.getColor(R.color.gray));
		} else {
			text_line_user.setBackgroundResource(R.drawable.onoffline_bg_n);
			text_not_line_user.setBackgroundResource(R.drawable.redline_start_h);
			text_line_user.setTextColor(mContext.getResources()
					.getColor(R.color.gray));
			text_not_line_user.setTextColor(mContext.getResources()
					.getColor(R.color.white));
		}
	}

	@Override
	protected void onPause() {
		// Analytics session hooks through FlurryUtil, paired with onResume below.
		FlurryUtil.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		FlurryUtil.onResume(this);
		super.onResume();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swipeHandled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!swipeHandled && (ev.getX() - downX) >= touchSlop
					&& Math.abs(ev.getY() - downY) <= touchSlop) {
				swipeHandled = true;
				finshAnimation();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Validation gate before leaving. The nickname must be non-empty; phone and email are checked
	 * only when filled in. The first failing field gets a toast and a shake and the method
	 * returns, keeping the user on the screen. Only when all checks pass is the profile saved, the
	 * analytics event logged and the activity finished with the slide-back transition.
	 */
	private void finshAnimation() {
		String nickName = edit_userinfo_nickname_edit.getText().toString();
		String phone = edit_userinfo_phone_edit.getText().toString();
		String gmail = edit_userinfo_gmail_edit.getText().toString();
		if (StringUtil.isNullOrEmpty(nickName)) {
			Toast.makeText(UserInfoActivity.this,
					R.string.add_friend_null_friend, Toast.LENGTH_SHORT).show();
			animationShake(edit_userinfo_nickname_edit);
			return;
		} else if (StringUtil.isNotNullOrEmpty(phone) && !ContactUtils.isPhoneNumber(phone)) {
			Toast.makeText(UserInfoActivity.this,
					R.string.add_friend_error_phone_length, 0).show();
			animationShake(edit_userinfo_phone_edit);
			return;
		} else if (StringUtil.isNotNullOrEmpty(gmail) && !ContactUtils.isEmail(gmail)) {
			Toast.makeText(UserInfoActivity.this,
					R.string.add_friend_error_email, 0).show();
			animationShake(edit_userinfo_gmail_edit);
			return;
		}
		saveUserinfo();
		FlurryUtil.onEvent(mContext, "PersonalInfo_ClickSavePersonalInfoBtn", null);
		UserInfoActivity.this.finish();
		overridePendingTransition(R.anim.activity_slide_goback_in,
				R.anim.activity_slide_goback_out);
	}

	/**
	 * Toggles the password panel. A non-zero bottomMargin (the negative collapsed value) takes the
	 * fade-in branch, and a zero margin the fade-out branch. Both pass FriendAnimation the 500 ms
	 * duration, the panel, a flag that differs between the branches, and hasHeight or height
	 * chosen by isUserHasPassword. Callers that want to close the panel first set bottomMargin to
	 * 0 to force the second branch.
	 */
	private void animateQuickedit(LinearLayout layout_pass_set) {

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
				.getLayoutParams();
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new DecelerateInterpolator());
		if (params.bottomMargin != 0) {
			AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
			aa.setStartOffset(0);
			aa.setDuration(500);
			if (isUserHasPassword) {
				animationSet.addAnimation(new FriendAnimation(null, 500,
						layout_pass_set, false, hasHeight, mContext));
			}else{
				animationSet.addAnimation(new FriendAnimation(null, 500,
						layout_pass_set, false, height, mContext));
			}
			animationSet.addAnimation(aa);
			// The listener brackets the run with isAnimation, so back handling does not start a
			// second toggle mid-animation.
			aa.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimation = false;
				}
			});
		} else {
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
			aa.setStartOffset(0);
			aa.setDuration(500);
			if (isUserHasPassword) {
				animationSet.addAnimation(new FriendAnimation(null, 500,
						layout_pass_set, true, hasHeight, mContext));
			}else{
				animationSet.addAnimation(new FriendAnimation(null, 500,
						layout_pass_set, true, height, mContext));
			}
			animationSet.addAnimation(aa);
			aa.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimation = false;
				}
			});
		}

		// The set is wrapped in a LayoutAnimationController only to get its animation back, which
		// is then started on the panel itself.
		LayoutAnimationController controler = new LayoutAnimationController(
				animationSet);
		layout_pass_set.startAnimation(controler.getAnimation());
	}

	@Override
	public void onBackPressed() {
		if (layout_pass_set.isShown() && !isAnimation) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
					.getLayoutParams();
			params.bottomMargin = 0;
			animateQuickedit(layout_pass_set);
			if (isUserHasPassword) {
				hideUserHasPass();
			}else{
				hideUserHasNoPass();
			}
		} else {
			finshAnimation();
		}

	}

	/**
	 * AsyncUserinfoFinishReceiver is given this activity as its IAsyncUserinfo and listens for the
	 * async_userinfo_finish action.
	 */
	private void registerReceiver() {
		asyncFinishReceiver = new AsyncUserinfoFinishReceiver(this);
		IntentFilter asyncFilter = new IntentFilter();
		asyncFilter.addAction("async_userinfo_finish");
		mContext.registerReceiver(asyncFinishReceiver, asyncFilter);

	}

	/**
	 * Nulling the field makes any later call do nothing.
	 */
	private void unRegisterReceiver() {
		if (asyncFinishReceiver != null) {
			mContext.unregisterReceiver(asyncFinishReceiver);
			asyncFinishReceiver = null;
		}
	}

	/**
	 * Looks up and wires all views, then sets the first password panel state. A positive server id
	 * shows the password section, collapsed for the three-field layout. A network check then
	 * decides: online with no cached password flag asks the server through clientIsHasPassword;
	 * otherwise the cached Setting.getUserPass value picks the collapsed height. It ends by asking
	 * the server whether this device already has an account, which controls old_account.
	 */
	private void initUI() {
		layout_new_account = (LinearLayout) findViewById(R.id.layout_new_account);
		new_account = (TextView) findViewById(R.id.new_account);
		new_account.setOnClickListener(this);
		
		userifo_img_line = (ImageView) findViewById(R.id.userifo_img_line);
		userifo_layout_pass = (LinearLayout) findViewById(R.id.userifo_layout_pass);
		text_save_pass = (TextView) findViewById(R.id.text_save_pass);
		text_save_pass.setOnClickListener(this);
		edit_userinfo_pass_edit = (EditText) findViewById(R.id.edit_userinfo_pass_edit);
		edit_userinfo_pass_edit_two = (EditText) findViewById(R.id.edit_userinfo_pass_edit_two);
		edit_userinfo_pass_edit_three = (EditText) findViewById(R.id.edit_userinfo_pass_edit_three);
		layout_pass_set = (LinearLayout) findViewById(R.id.layout_pass_set);
		layout_user_is_line = (LinearLayout) findViewById(R.id.layout_user_is_line);
		text_line_user = (TextView) findViewById(R.id.text_line_user);
		text_not_line_user = (TextView) findViewById(R.id.text_not_line_user);
		layout_user_is_line.setOnClickListener(this);
		// Collapsed by default with the three-field height; the network branch further down may
		// redo this with the two-field height.
		if (Setting.getServerId(mContext) > 0) {
			userifo_img_line.setVisibility(View.VISIBLE);
			userifo_layout_pass.setVisibility(View.VISIBLE);
			hideUserHasPass();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
					.getLayoutParams();
			params.bottomMargin = -hasHeight;
			layout_pass_set.setLayoutParams(params);
		}else{
			userifo_img_line.setVisibility(View.GONE);
			userifo_layout_pass.setVisibility(View.GONE);
		}
		// Touching the first password field opens the panel if it is not shown, choosing the
		// layout from isUserHasPassword. Returning false leaves the touch to the EditText, so it
		// still takes focus and the keyboard.
		edit_userinfo_pass_edit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentView = edit_userinfo_pass_edit;
				if (!layout_pass_set.isShown()) {
					if (!isUserHasPassword) {
						openUserHasNoPass();
					}else{
						openUserHasPass();
					}
					animateQuickedit(layout_pass_set);	
				}
				return false;
			}
		});
		txt_userinfo_account = (TextView) findViewById(R.id.txt_userinfo_account);
		account_change = (TextView) findViewById(R.id.account_change);
		old_account = (TextView) findViewById(R.id.old_account);
		img_old_account = (ImageView) findViewById(R.id.img_old_account);
		old_login_account = (TextView) findViewById(R.id.old_login_account);
		old_login_account.setOnClickListener(this);
		old_account.setOnClickListener(this);
		account_change.setOnClickListener(this);
		img_userinfo_back = (ImageView) findViewById(R.id.img_userinfo_back);
		img_userinfo_back.setOnClickListener(this);
		img_userinfo_head = (ImageView) findViewById(R.id.img_userinfo_head);
		img_userinfo_camera = findViewById(R.id.img_userinfo_camera);
		flayout_setting_contact_head = findViewById(R.id.flayout_setting_contact_head);
		edit_userinfo_nickname_edit = (EditText) findViewById(R.id.edit_userinfo_nickname_edit);
		edit_userinfo_qq_edit = (EditText) findViewById(R.id.edit_userinfo_qq_edit);
		edit_userinfo_gmail_edit = (EditText) findViewById(R.id.edit_userinfo_gmail_edit);
		edit_userinfo_phone_edit = (EditText) findViewById(R.id.edit_userinfo_phone_edit);
		edit_userinfo_weibo_xinlang_edit = (EditText) findViewById(R.id.edit_userinfo_weibo_xinlang_edit);
		// This and the following touch listeners only record the active field in currentView,
		// returning false so normal editing proceeds.
		edit_userinfo_weibo_xinlang_edit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentView = edit_userinfo_weibo_xinlang_edit;
				return false;
			}
		});
		
		edit_userinfo_pass_edit_three.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentView = edit_userinfo_pass_edit_three;
				return false;
			}
		});
		
		edit_userinfo_pass_edit_two.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentView = edit_userinfo_pass_edit_two;
				return false;
			}
		});
		
		edit_userinfo_qq_edit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentView = edit_userinfo_qq_edit;
				return false;
			}
		});
		edit_userinfo_nickname_edit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentView = edit_userinfo_nickname_edit;
				return false;
			}
		});
		edit_userinfo_phone_edit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentView = edit_userinfo_phone_edit;
				return false;
			}
		});
		edit_userinfo_gmail_edit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentView = edit_userinfo_gmail_edit;
				return false;
			}
		});
		text_send = (TextView) findViewById(R.id.text_send);
		text_send.setOnClickListener(this);
		View layout_userinfo_female = findViewById(R.id.layout_userinfo_female);
		View layout_userinfo_male = findViewById(R.id.layout_userinfo_male);
		rad_userinfo_male = (RadioButton) findViewById(R.id.rad_userinfo_male);
		rad_userinfo_female = (RadioButton) findViewById(R.id.rad_userinfo_female);
		rad_userinfo_pass = (TextView) findViewById(R.id.rad_userinfo_pass);
		rad_userinfo_pass.setOnClickListener(this);
		layout_userinfo_male.setOnClickListener(this);
		layout_userinfo_female.setOnClickListener(this);
		img_userinfo_head.setOnClickListener(this);
		img_userinfo_camera.setOnClickListener(this);
		// Example: online with Setting.getUserPass false asks the server; offline with false
		// collapses by -height; any case with true collapses by -hasHeight.
		if (ConnectionTools.isNetworkAvailable(mContext)) {
			if (!Setting.getUserPass(mContext)) {
				clientIsHasPassword();
			}else{
				hideUserHasPass();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
						.getLayoutParams();
				params.bottomMargin = -hasHeight;
				layout_pass_set.setLayoutParams(params);
			}
		} else {
			if (!Setting.getUserPass(mContext)) {
				hideUserHasNoPass();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
						.getLayoutParams();
				params.bottomMargin = -height;
				layout_pass_set.setLayoutParams(params);
			}else{
				hideUserHasPass();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
						.getLayoutParams();
				params.bottomMargin = -hasHeight;
				layout_pass_set.setLayoutParams(params);
			}
		}

		clientIsExists();

	}

	/**
	 * Background lookup keyed by the device id. old_account and its icon are shown only when
	 * errorCode is 0 and the returned Boolean is true; any other code or a null value hides them.
	 */
	private void clientIsExists() {
		new AsyncTask<Void, Void, Result<Boolean>>() {

			@Override
			protected Result<Boolean> doInBackground(Void... params) {
				Result<Boolean> result = jsonService.clientIsExists(DeviceUtil
						.getDeviceId(mContext));
				return result;
			}

			@Override
			protected void onPostExecute(Result<Boolean> result) {

				if (result.errorCode == 0) {
					if (result.t == null) {
						old_account.setVisibility(View.GONE);
						img_old_account.setVisibility(View.GONE);
					} else {
						if (result.t.booleanValue()) {
							old_account.setVisibility(View.VISIBLE);
							img_old_account.setVisibility(View.VISIBLE);
						} else {
							old_account.setVisibility(View.GONE);
							img_old_account.setVisibility(View.GONE);
						}
					}
				} else {
					old_account.setVisibility(View.GONE);
					img_old_account.setVisibility(View.GONE);
				}

				super.onPostExecute(result);
			}

		}.execute();

	}
	/**
	 * Asks the server whether the account has a password and records the answer in
	 * isUserHasPassword and Setting.setUserPass. doInBackground writes the field from the worker
	 * thread; with no server id it leaves the field as it is and returns it. onPostExecute reads
	 * the field rather than the result: a closed panel is collapsed again to the matching height,
	 * and an open one only gets the matching hints.
	 */
	private void clientIsHasPassword() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				long userId = Setting.getServerId(mContext);
				if (userId > 0) {
					boolean isHasPass = jsonService.clientIsHasPassword(userId);
					if (isHasPass) {
						isUserHasPassword = true;
					}else{
						isUserHasPassword = false;
					}
				}
				return isUserHasPassword;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (isUserHasPassword) {
					Setting.setUserPass(mContext, true);
					if (!layout_pass_set.isShown()) {
						hideUserHasPass();
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
								.getLayoutParams();
						params.bottomMargin = -hasHeight;
						layout_pass_set.setLayoutParams(params);
					}else{
						openUserHasPass();
					}
				}else{
					Setting.setUserPass(mContext, false);
					if (!layout_pass_set.isShown()) {
						hideUserHasNoPass();
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
								.getLayoutParams();
						params.bottomMargin = -height;
						layout_pass_set.setLayoutParams(params);
					}else{
						openUserHasNoPass();
					}
				}
				super.onPostExecute(result);
			}

		}.execute();

	}
	/**
	 * Two-field layout for a first password: field one is the new password, field two its repeat,
	 * and field three is hidden.
	 */
	private void openUserHasNoPass(){
		isUserHasPassword = false;
		edit_userinfo_pass_edit.setHint(R.string.input_user_pass);
		edit_userinfo_pass_edit_two.setHint(R.string.input_user_pass_again);
		edit_userinfo_pass_edit_three.setVisibility(View.GONE);
	}
	/**
	 * Clears the typed passwords and resets to the two-field hint; used when the panel closes or
	 * is collapsed without a password.
	 */
	private void hideUserHasNoPass(){
		isUserHasPassword = false;
		edit_userinfo_pass_edit.setText("");
		edit_userinfo_pass_edit_two.setText("");
		edit_userinfo_pass_edit_three.setVisibility(View.GONE);
		edit_userinfo_pass_edit.setHint(R.string.input_user_pass);
	}
	/**
	 * Three-field layout for changing a password: old, new and repeat, with field three made
	 * visible.
	 */
	private void openUserHasPass(){
		isUserHasPassword = true;
		edit_userinfo_pass_edit.setHint(R.string.input_user_pass_old);
		edit_userinfo_pass_edit_two.setHint(R.string.input_user_pass);
		edit_userinfo_pass_edit_three.setHint(R.string.input_user_pass_again);
		edit_userinfo_pass_edit_three.setVisibility(View.VISIBLE);
	}
	/**
	 * Clears all three fields and restores the old-password hint; field three's visibility is left
	 * as it is.
	 */
	private void hideUserHasPass(){
		isUserHasPassword = true;
		edit_userinfo_pass_edit.setText("");
		edit_userinfo_pass_edit_two.setText("");
		edit_userinfo_pass_edit_three.setText("");
		edit_userinfo_pass_edit.setHint(R.string.input_user_pass_old);
	}

	/**
	 * Creates the JSON service, the friend database service and the image pool that initUI and
	 * initData use.
	 */
	private void initParams() {
		jsonService = new DaJsonServiceImpl();
		friendDbService = new FriendDBService(mContext);
		executorService = Executors.newFixedThreadPool(3);
	}

	/**
	 * No-argument form used by callbacks and dialogDissMiss; only onCreate passes true, and the
	 * flag is not read inside.
	 */
	private void initData() {
		initData(false);
	}

	/**
	 * Loads the MEID record and fills the form. The nickname is written only when non-empty, while
	 * the phone, gmail, weibo and qq fields are cleared when empty, so a reload never keeps values
	 * from an earlier load. A gender equal to Gender.Male's name selects male, any other non-empty
	 * value female, and an empty one male. A null record only hides account_change.
	 */
	private void initData(boolean isRunInCreate) {
		if (friendDbService == null) {
			friendDbService = new FriendDBService(UserInfoActivity.this);
		}
		// Two separate lookups: oldUser stays the baseline and nowUser is the copy saveUserinfo
		// edits.
		final Friend friend = friendDbService.getFriendById(IFriendDBService.MEID);
		oldUser = friend;
		nowUser = friendDbService.getFriendById(IFriendDBService.MEID);
		if (friend != null) {
			if (StringUtil.isNotNullOrEmpty(friend.getName())) {
				EditText edit_userinfo_nickname_edit = (EditText) findViewById(R.id.edit_userinfo_nickname_edit);
				edit_userinfo_nickname_edit.setText(friend.getName());
			}
			if (StringUtil.isNotNullOrEmpty(friend.getGender())) {
				if (friend.getGender().equals(FriendDBService.Gender.Male.name())) {
					rad_userinfo_male.setChecked(true);
					rad_userinfo_female.setChecked(false);
				} else {
					rad_userinfo_female.setChecked(true);
					rad_userinfo_male.setChecked(false);
				}
			} else {
				rad_userinfo_male.setChecked(true);
				rad_userinfo_female.setChecked(false);
			}
			// If the record has no server id, the one in Setting is used when non-zero. Example:
			// an empty record id with a setting of 42 shows "( 42 )", reveals account_change and
			// the password section, and hides layout_new_account.
			String serverId = friend.getServerId();
			long contextId = Setting.getServerId(mContext);
			if (StringUtil.isNullOrEmpty(serverId) && contextId != 0) {
				serverId = contextId + "";
			}
			if (StringUtil.isNotNullOrEmpty(serverId)) {
				userifo_img_line.setVisibility(View.VISIBLE);
				userifo_layout_pass.setVisibility(View.VISIBLE);
				txt_userinfo_account.setText("( " + serverId + " )");
				account_change.setVisibility(View.VISIBLE);
				layout_new_account.setVisibility(View.GONE);
			} else {
				account_change.setVisibility(View.GONE);
				layout_new_account.setVisibility(View.VISIBLE);
			}

			// Head image priority: the local photo path, then the remote URI loaded off the main
			// thread, then a picture PhotoUtil builds from the friend.
			if (friend.getPhotoLocal() != null) {
				img_userinfo_head.setImageDrawable(new BitmapDrawable(
						getResources(), friend.getPhotoLocal()));
			} else if (friend.getPhotoUri() != null) {
				// The Thread object serves only as a Runnable: the pool runs it, and it posts the
				// bitmap, possibly null, to handler as message 111. A throwable is printed and
				// nothing is posted.
				Thread t = new Thread() {

					@Override
					public void run() {
						try {
							Bitmap bitmap = ImageUtil.returnBitmap(friend
									.getPhotoUri());

							Message msg = new Message();
							msg.what = 111;
							msg.obj = bitmap;

							handler.sendMessage(msg);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

				};

				executorService.execute(t);
			} else {
				Bitmap defaultBitmap = PhotoUtil.getFriendPhotoProLocal(
						mContext, friend);
				img_userinfo_head.setImageDrawable(new BitmapDrawable(
						getResources(), defaultBitmap));

			}
			if (StringUtil.isNotNullOrEmpty(friend.getPhoneNumber())) {
				EditText edit_userinfo_phone_edit = (EditText) findViewById(R.id.edit_userinfo_phone_edit);
				edit_userinfo_phone_edit.setText(friend.getPhoneNumber());
			} else {
				((EditText) findViewById(R.id.edit_userinfo_phone_edit))
						.setText("");
			}
			if (StringUtil.isNotNullOrEmpty(friend.getGmailAccount())) {
				EditText edit_userinfo_gmail_edit = (EditText) findViewById(R.id.edit_userinfo_gmail_edit);
				edit_userinfo_gmail_edit.setText(friend.getGmailAccount());
			} else {
				((EditText) findViewById(R.id.edit_userinfo_gmail_edit))
						.setText("");
			}
			if (StringUtil.isNotNullOrEmpty(friend.getWeibo())) {
				EditText edit_userinfo_weibo_edit = (EditText) findViewById(R.id.edit_userinfo_weibo_xinlang_edit);
				edit_userinfo_weibo_edit.setText(friend.getWeibo());
			} else {
				((EditText) findViewById(R.id.edit_userinfo_weibo_xinlang_edit))
						.setText("");
			}
			if (StringUtil.isNotNullOrEmpty(friend.getQq())) {
				EditText edit_userinfo_qq_edit = (EditText) findViewById(R.id.edit_userinfo_qq_edit);
				edit_userinfo_qq_edit.setText(friend.getQq());
			} else {
				((EditText) findViewById(R.id.edit_userinfo_qq_edit))
						.setText("");
			}
		} else {
			account_change.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the account_change guide only when the button is visible,
	 * Setting.getAndSetFirstRunUserChange returns true and the stored sync state is -1. The method
	 * runs on every focus change, so these Setting checks decide how often the guide appears.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (account_change.getVisibility() == View.VISIBLE) {
			if (Setting.getAndSetFirstRunUserChange(mContext)) {
				if (Setting.getIsOverTimeState(mContext) == -1) {
					showGuide();
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Scrolls the form by 500 px, then after 300 ms measures account_change and starts
	 * GuideActivity framing it. The height is padded by guideFrameOffset on both sides, and y is
	 * shifted up by the offset and into below-status-bar coordinates. Example: an offset of 8 px,
	 * height 60, window y 900 and a 50 px status bar give height 76 and y 842.
	 */
	private void showGuide() {
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
		scrollView.scrollTo(0, 500);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int[] location = new int[2];
				account_change.getLocationInWindow(location);
				GuideActivity.start(UserInfoActivity.this,
						account_change.getWidth(),
						account_change.getHeight() + (guideFrameOffset * 2),
						location[0],
						location[1] - statusHeight - guideFrameOffset,
						R.drawable.user_guide_arrow, true);
			}
		}, 300);
	}
	/**
	 * Makes the layout_userinfo_focused container focusable in touch mode before another screen
	 * opens; any exception is printed and ignored.
	 */
	private void showEditUserinfo() {
		try {
			View layout_userinfo_focused = findViewById(R.id.layout_userinfo_focused);
			layout_userinfo_focused.setFocusable(true);
			layout_userinfo_focused.setFocusableInTouchMode(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Flips the persisted online flag and repaints the indicator the same way initState does.
		case R.id.layout_user_is_line:
			if (Setting.getIsOnLine(mContext)) {
				text_not_line_user
						.setBackgroundResource(R.drawable.redline_start_h);
				text_line_user
						.setBackgroundResource(R.drawable.onoffline_bg_n);
				text_not_line_user.setTextColor(mContext.getResources().getColor(R.color.white));
				text_line_user.setTextColor(mContext.getResources().getColor(R.color.gray));
				Setting.setIsOnLine(mContext, false);
			} else {
				text_not_line_user
						.setBackgroundResource(R.drawable.onoffline_bg_n);
				text_line_user
						.setBackgroundResource(R.drawable.redline_start_h);
				text_not_line_user.setTextColor(mContext.getResources().getColor(R.color.gray));
				text_line_user.setTextColor(mContext.getResources().getColor(R.color.white));
				Setting.setIsOnLine(mContext, true);
			}
			break;
		// Toggles password visibility. When shown, fields two and three use the visible-password
		// type. Field one does too only when no password exists; with a password it holds the old
		// one and stays masked.
		case R.id.rad_userinfo_pass:
			if (isShowPass) {
				isShowPass = false;
				rad_userinfo_pass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shezhi_0022, 0, 0, 0);
				edit_userinfo_pass_edit_three.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				edit_userinfo_pass_edit_two.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				edit_userinfo_pass_edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else{
				isShowPass = true;
				rad_userinfo_pass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shezhi_0024, 0, 0, 0);
				edit_userinfo_pass_edit_two.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				if (!isUserHasPassword) {
					edit_userinfo_pass_edit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);	
				}else{
					edit_userinfo_pass_edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				edit_userinfo_pass_edit_three.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			
			break;
		// Without a password, fields one and two must both be filled and equal, and savePasss gets
		// a null old password. With a password, fields two and three are compared and field one is
		// passed as the old password. A mismatch shows a toast, no network shows waiting_network,
		// and empty entries shake their fields.
		case R.id.text_save_pass:
			String onePass = "" +	edit_userinfo_pass_edit.getText();
			String twoPass = "" +	edit_userinfo_pass_edit_two.getText();
			String thrwwPass = "" +	edit_userinfo_pass_edit_three.getText();
			if (!isUserHasPassword) {
				if (StringUtil.isNotNullOrEmpty(onePass) && StringUtil.isNotNullOrEmpty(twoPass)) {
					if (!onePass.equals(twoPass)) {
						Toast.makeText(mContext, R.string.user_pass_is_not_same, Toast.LENGTH_SHORT).show();
					}else{
						if (ConnectionTools.isNetworkAvailable(mContext)) {
							savePasss(null,twoPass);	
						}else{
							Toast.makeText(mContext, R.string.waiting_network, Toast.LENGTH_SHORT).show();
						}
					}
				}else {
					if (StringUtil.isNullOrEmpty(onePass)) {
						Animation shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);	
						edit_userinfo_pass_edit.startAnimation(shakeAnimation);
					}
					if (StringUtil.isNullOrEmpty(twoPass)) {
						Animation shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);	
						edit_userinfo_pass_edit_two.startAnimation(shakeAnimation);
					}
				}
			}else{
				if (StringUtil.isNotNullOrEmpty(thrwwPass) && StringUtil.isNotNullOrEmpty(twoPass)) {
					if (!thrwwPass.equals(twoPass)) {
						Toast.makeText(mContext, R.string.user_pass_is_not_same, Toast.LENGTH_SHORT).show();
					}else{
						if (ConnectionTools.isNetworkAvailable(mContext)) {
							savePasss(onePass,twoPass);	
						}else{
							Toast.makeText(mContext, R.string.waiting_network, Toast.LENGTH_SHORT).show();
						}
					}
				}else {
					if (StringUtil.isNullOrEmpty(onePass)) {
						Animation shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);	
						edit_userinfo_pass_edit.startAnimation(shakeAnimation);
					}
					if (StringUtil.isNullOrEmpty(twoPass)) {
						Animation shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);	
						edit_userinfo_pass_edit_two.startAnimation(shakeAnimation);
					}
					if (StringUtil.isNullOrEmpty(thrwwPass)) {
						Animation shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);	
						edit_userinfo_pass_edit_three.startAnimation(shakeAnimation);
					}
				}
			}
			break;
		// new_account and old_account both set the NetIsOkShowInit flag before starting their sync
		// chain.
		case R.id.new_account:
			Setting.setNetIsOkShowInit(mContext, true);
			sysDateByNewUser();
			break;
		case R.id.old_account:
			Setting.setNetIsOkShowInit(mContext, true);
			sysDateByOldUser();
			break;
		case R.id.old_login_account:
			loginDialog = new LoginDialog(UserInfoActivity.this);
			loginDialog.showDialog();
			break;
		// The dialog opens at the confirmation step when a password exists, otherwise at the
		// no-password warning.
		case R.id.account_change:
			accountDialog = new AccountChangeDialog(UserInfoActivity.this);
			if (isUserHasPassword) {
				accountDialog.showDialog(ACCOUNT_CHANGE_CONFIRM);	
			}else{
				accountDialog.showDialog(ACCOUNT_NO_PASS);
			}
			break;
		// Opens EditPhotoActivity with request code 3021, which onActivityResult handles.
		case R.id.img_userinfo_head:
			FlurryUtil.onEvent(mContext, "PersonalInfo_ClickHeadSetting", null);
			showEditUserinfo();
			Intent intent = new Intent(this, EditPhotoActivity.class);
			intent.putExtra("isHead", true);
			startActivityForResult(intent, 3021);
			overridePendingTransition(R.anim.activity_slide_down_in,
					R.anim.activity_slide_up_out);
			break;
		case R.id.img_userinfo_camera:
			showEditUserinfo();
			FlurryUtil.onEvent(mContext, "PersonalInfo_ClickHeadCamera", null);
			// Camera capture followed by a 180 by 180 crop into the crop file that saveUserinfo
			// later moves.
			CameraPictureTools
					.doCameraAndCrop(Setting.getTakePhotoFile(mContext),
							Setting.getCropImageFile(mContext), this, 180, 180);
			overridePendingTransition(R.anim.activity_slide_down_in,
					R.anim.activity_slide_up_out);
			break;
		// Three-stage back button: first it closes an open, idle password panel, then it hides the
		// keyboard of the last touched field, and only then it validates, saves and leaves.
		case R.id.img_userinfo_back:
			if (layout_pass_set.isShown() && !isAnimation) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
						.getLayoutParams();
				params.bottomMargin = 0;
				animateQuickedit(layout_pass_set);
				if (isUserHasPassword) {
					hideUserHasPass();
				}else{
					hideUserHasNoPass();
				}
			}else{
				if (currentView != null) {
					InputMethodManagerUtil.hidenSoftInput(mContext, currentView);
					currentView = null;
				}else{
					finshAnimation();
				}
			}
			break;
		// The row containers act as the radio group: each click checks one button and unchecks the
		// other.
		case R.id.layout_userinfo_male:
			rad_userinfo_female.setChecked(false);
			rad_userinfo_male.setChecked(true);
			break;
		case R.id.layout_userinfo_female:
			rad_userinfo_female.setChecked(true);
			rad_userinfo_male.setChecked(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the password change for the current server id in the background. errorCode 1 shows the
	 * network toast; 0 with false shows user_pass_error; 0 with true collapses the panel, switches
	 * to the three-field state and records the password flag. Any other code does nothing.
	 */
	private void savePasss(final String oldPass , final String newPass) {
		new AsyncTask<Void, Void, Result<Boolean>>() {

			@Override
			protected Result<Boolean> doInBackground(Void... params) {
				Result<Boolean> returnResult = jsonService.changePassword(Setting.getServerId(mContext),oldPass,newPass);
				return returnResult;
			}

			@Override
			protected void onPostExecute(Result<Boolean> result) {

				if (result.errorCode == 1) {
					Toast.makeText(UserInfoActivity.this, R.string.waiting_network, 0)
							.show();
				}else if (result.errorCode == 0) {
					if (!result.t.booleanValue()) {
						Toast.makeText(UserInfoActivity.this, R.string.user_pass_error, 0)
						.show();
					}else{
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_pass_set
								.getLayoutParams();
						params.bottomMargin = 0;
						animateQuickedit(layout_pass_set);
						hideUserHasPass();
						isUserHasPassword = true;
						Setting.setUserPass(mContext, true);
					}
				}

				super.onPostExecute(result);
			}

		}.execute();

	}

	/**
	 * Sync chain after LoginDialog binds an account: account info, user info, friends, tasks,
	 * holidays, birthdays. Each step starts only from the previous step's SUCCESS and updates
	 * currentLoadDate and the dialog text. Most failures end in dialogDissMiss, which stores the
	 * step reached. Full success deletes temp data, closes the dialogs including loginDialog, and
	 * restarts the service.
	 */
	private void sysDateByOldLogin() {
		dateDialogNew = new LoadingDataDialog(UserInfoActivity.this);
		dateDialogNew.showDialog(2);
		// The thread only posts the first timer tick to receivehandler one second later; the ticks
		// then reschedule themselves. timerNum and isShowDialog are reset right after start,
		// before that tick arrives.
		Thread initThread = new Thread(new MyThread());
		initThread.start();
		timerNum = 1;
		isShowDialog = true;
		currentLoadDate = getAccountInfoFromHttp;
		Global.getInstance().stopAssistantService(mContext);
		Global.getInstance().getAccountInfoFromHttpForBind(mContext,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == Global.SUCCESS) {
							// First step done: clearing isShowDialog stops the ticks, so the later
							// steps have no timeout.
							isShowDialog = false;
							currentLoadDate = syncUserInfo;
							Global.getInstance().syncUserInfoForBind(mContext,
									new Handler() {
										@Override
										public void handleMessage(Message msg) {
											if (msg.what == Global.SUCCESS) {
												initData();
												mContext.sendBroadcast(new Intent(
														"com.dalbemex.danke.reminder.INTENT_ACTION_USER_INFO_CHANGED"));
												dateDialogNew
														.refreshView(sysFriend);
												currentLoadDate = sysFriend;
												Global.getInstance()
														.syncFriend(
																mContext,
																new Handler() {
																	@Override
																	public void handleMessage(
																			Message msg) {
																		if (msg.what == Global.SUCCESS) {
																			dateDialogNew
																					.refreshView(sysTask);
																			currentLoadDate = sysTask;
																			Global.getInstance()
																					.syncTasks(
																							mContext,
																							new Handler() {
																								@Override
																								public void handleMessage(
																										Message msg) {
																									if (msg.what == Global.SUCCESS) {
																										dateDialogNew
																												.refreshView(sysHolidayTask);
																										currentLoadDate = sysHolidayTask;
																										Global.getInstance()
																												.importHolidy(
																														mContext,
																														new Handler() {
																															@Override
																															public void handleMessage(
																																	Message msg) {
																																if (msg.what == Global.SUCCESS) {
																																	dateDialogNew
																																			.refreshView(sysBirthdayTask);
																																	currentLoadDate = sysBirthdayTask;
																																	Global.getInstance()
																																			.importBirthday(
																																					mContext,
																																					new Handler() {

																																						@Override
																																						public void handleMessage(
																																								Message msg) {

																																							if (msg.what == Global.SUCCESS) {
																																								
																																								// deleteTempData runs and currentLoadDate becomes -1
																																								// before dialogDissMiss, so the stored state marks
																																								// the chain as complete.
																																								Global.getInstance().deleteTempData(
																																										mContext);
																																								currentLoadDate = -1;
																																								dialogDissMiss();
																																								if (loginDialog
																																										.isShowing()) {
																																									loginDialog
																																											.dismiss();
																																								}
																																								initService();
																																							}
																																							super.handleMessage(msg);
																																						}
																																					});
																																}
																																super.handleMessage(msg);
																															}
																														});
																									} else {
																										dialogDissMiss();
																									}
																									super.handleMessage(msg);
																								}
																							});
																		} else {
																			dialogDissMiss();
																		}
																		super.handleMessage(msg);
																	}
																});
											} else {
												dialogDissMiss();
											}
										}
									});
						} else {
							// Account info failed: the dialogs close, temp data is dropped and an
							// error dialog appears. receivehandler stops because isShowDialog is
							// now false.
							dialogDissMiss();
							Global.getInstance().deleteTempData(mContext);
							ErrorDialog dialogERror = new ErrorDialog(
									UserInfoActivity.this,
									R.layout.view_tv_title, null,
									null, null);
							dialogERror.showDialog(0);
						}
					}
				});
	}

	/**
	 * Acts only for a bound account (server id > 0): starts AssistantService when the online flag
	 * is set and stops it otherwise.
	 */
	private void initService() {
		long serverId = Setting.getServerId(mContext);
		if (serverId > 0) {
			boolean isonline = Setting.getIsOnLine(mContext);// 用户是否在线
			Intent intent = new Intent(mContext, AssistantService.class);
			if (!isonline) {
				mContext.stopService(intent);
			} else {
				mContext.startService(intent);
			}
		}
	}

	/**
	 * Chain for a new account: account info, user info, holidays, birthdays, then
	 * manuallySyncTasks. That last call reports through syncHandler, so a 60-second delayHandler
	 * message is queued as a fallback, and whichever fires first runs syncData. A failed first
	 * step restores the earlier state with failToService and shows an error dialog.
	 */
	private void sysDateByNewUser() {
		dateDialogNew = new LoadingDataDialog(UserInfoActivity.this);
		dateDialogNew.showDialog(1);
		Thread initThread = new Thread(new MyThread());
		initThread.start();
		timerNum = 1;
		isShowDialog = true;
		Global.getInstance().stopAssistantService(mContext);
		currentLoadDate = getAccountInfoFromHttp;
		Global.getInstance().getAccountInfoFromHttpForCreateNew(mContext,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == Global.SUCCESS) {
							isShowDialog = false;
							currentLoadDate = syncUserInfo;
							Global.getInstance().syncUserInfoForCreateNew(
									mContext, new Handler() {
										@Override
										public void handleMessage(Message msg) {
											if (msg.what == Global.SUCCESS) {
												initData();
												mContext.sendBroadcast(new Intent(
														"com.dalbemex.danke.reminder.INTENT_ACTION_USER_INFO_CHANGED"));
												dateDialogNew
														.refreshView(sysHolidayTask);
												currentLoadDate = sysHolidayTask;
												Global.getInstance()
														.importHolidy(
																mContext,
																new Handler() {
																	@Override
																	public void handleMessage(
																			Message msg) {
																		if (msg.what == Global.SUCCESS) {
																			dateDialogNew
																					.refreshView(sysBirthdayTask);
																			currentLoadDate = sysBirthdayTask;
																			Global.getInstance()
																					.importBirthday(
																							mContext,
																							new Handler() {

																								@Override
																								public void handleMessage(
																										Message msg) {
																									if (msg.what == Global.SUCCESS) {
																										// Set before the manual sync starts so syncHandler
																										// knows the chain reached this stage; delayHandler
																										// clears it, so a syncHandler message after the
																										// fallback does nothing.
																										syncData = true;
																										dateDialogNew
																										.refreshView(sysOfflineTask);
																										Global.getInstance().manuallySyncTasks(
																												mContext, syncHandler);
																										delayHandler.sendEmptyMessageDelayed(0,
																												60000);
																									}
																									super.handleMessage(msg);
																								}
																							});
																		}
																		super.handleMessage(msg);
																	}
																});
											} else {
												dialogDissMiss();
											}
										}
									});
						} else {
							dialogDissMiss();
							failToService();
							ErrorDialog dialogERror = new ErrorDialog(
									UserInfoActivity.this,
									R.layout.view_tv_title, null,
									null, null);
							dialogERror.showDialog(0);
						}
					}
				});
	}
	/**
	 * Fallback after 60 seconds: clears syncData so a later syncHandler message is ignored, then
	 * finishes the chain. dispatchMessage is overridden, so any message posted here finishes it.
	 */
	private Handler delayHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			syncData = false;
			syncData();
			super.dispatchMessage(msg);
		}
	};
	/**
	 * Receives manuallySyncTasks reports; one arriving while syncData is set cancels the fallback
	 * and finishes the chain.
	 */
	private Handler syncHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (syncData) {
				delayHandler.removeMessages(0);
				syncData();
			}
			super.dispatchMessage(msg);
		}
	};
	/**
	 * Ends the new-user chain. It drops temp data, marks completion with -1 in both
	 * currentLoadDate and the stored state, reloads the form and the password flag, shows
	 * FirstLoginDialog and applies the online flag to the service. It dismisses dateDialogNew
	 * directly rather than going through dialogDissMiss.
	 */
	private void syncData() {
		Global.getInstance().deleteTempData(mContext);
		currentLoadDate = -1;
		dateDialogNew.dismiss();
		initData();
		clientIsHasPassword();
		Setting.setIsOverTimeState(mContext, -1);
		FirstLoginDialog dialogFirstLogin = new FirstLoginDialog(mContext , R.layout.first_login_dialog,null,null);
		dialogFirstLogin.showDialog();
		initService();
	}
	/**
	 * Loading dialog for the new-user, old-user and login chains; dialogLoad is the one used by
	 * the account-change chain and LoginDialog's bind.
	 */
	LoadingDataDialog dateDialogNew;

	/**
	 * Same step order as the login chain, but starts with getAccountInfoFromHttpForGetOld and
	 * syncUserInfoForGetOld and is triggered by old_account. A failed first step calls
	 * failToService rather than only deleting temp data.
	 */
	private void sysDateByOldUser() {
		dateDialogNew = new LoadingDataDialog(UserInfoActivity.this);
		dateDialogNew.showDialog(0);
		Thread initThread = new Thread(new MyThread());
		initThread.start();
		timerNum = 1;
		isShowDialog = true;
		currentLoadDate = getAccountInfoFromHttp;
		Global.getInstance().stopAssistantService(mContext);
		Global.getInstance().getAccountInfoFromHttpForGetOld(mContext,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == Global.SUCCESS) {
							isShowDialog = false;
							currentLoadDate = syncUserInfo;
							Global.getInstance().syncUserInfoForGetOld(mContext,
									new Handler() {
										@Override
										public void handleMessage(Message msg) {
											if (msg.what == Global.SUCCESS) {
												initData();
												mContext.sendBroadcast(new Intent(
														"com.dalbemex.danke.reminder.INTENT_ACTION_USER_INFO_CHANGED"));
												dateDialogNew
														.refreshView(sysFriend);
												currentLoadDate = sysFriend;
												Global.getInstance()
														.syncFriend(
																mContext,
																new Handler() {
																	@Override
																	public void handleMessage(
																			Message msg) {
																		if (msg.what == Global.SUCCESS) {
																			dateDialogNew
																					.refreshView(sysTask);
																			currentLoadDate = sysTask;
																			Global.getInstance()
																					.syncTasks(
																							mContext,
																							new Handler() {
																								@Override
																								public void handleMessage(
																										Message msg) {
																									if (msg.what == Global.SUCCESS) {
																										dateDialogNew
																												.refreshView(sysHolidayTask);
																										currentLoadDate = sysHolidayTask;
																										Global.getInstance()
																												.importHolidy(
																														mContext,
																														new Handler() {
																															@Override
																															public void handleMessage(
																																	Message msg) {
																																if (msg.what == Global.SUCCESS) {
																																	dateDialogNew
																																			.refreshView(sysBirthdayTask);
																																	currentLoadDate = sysBirthdayTask;
																																	Global.getInstance()
																																			.importBirthday(
																																					mContext,
																																					new Handler() {

																																						@Override
																																						public void handleMessage(
																																								Message msg) {

																																							if (msg.what == Global.SUCCESS) {
																																								Global.getInstance().deleteTempData(
																																										mContext);
																																								currentLoadDate = -1;
																																								dialogDissMiss();
																																								initService();
																																							}
																																							super.handleMessage(msg);
																																						}
																																					});
																																}
																																super.handleMessage(msg);
																															}
																														});
																									} else {
																										dialogDissMiss();
																									}
																									super.handleMessage(msg);
																								}
																							});
																		} else {
																			dialogDissMiss();
																		}

																		super.handleMessage(msg);
																	}
																});
											} else {
												dialogDissMiss();
											}

										}
									});
						} else {
							dialogDissMiss();
							failToService();
							ErrorDialog dialogERror = new ErrorDialog(
									UserInfoActivity.this,
									R.layout.view_tv_title, null,
									null, null);
							dialogERror.showDialog(0);
						}
						super.handleMessage(msg);
					}
				});
	}
	/**
	 * Plays the shake animation on a field to point at the one needing input.
	 */
	private void animationShake(View v) {
		Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		v.startAnimation(shakeAnimation);
	}

	/**
	 * Chain for switching to another account from AccountChangeDialog. It runs account info and
	 * user info as for a login, then clearAllForChangeUserId, and only after that friends, tasks,
	 * holidays and birthdays. It uses dialogLoad, and a failed first step restores the earlier
	 * state through failToService.
	 */
	private void sysDateChangeAccount() {
		dialogLoad = new LoadingDataDialog(UserInfoActivity.this);
		dialogLoad.showDialog(0);
		Thread initThread = new Thread(new MyThread());
		initThread.start();
		timerNum = 1;
		isShowDialog = true;
		Global.getInstance().stopAssistantService(mContext);
		currentLoadDate = getAccountInfoFromHttp;
		Global.getInstance().getAccountInfoFromHttpForBind(mContext,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == Global.SUCCESS) {
							isShowDialog = false;
							currentLoadDate = syncUserInfo;
							Global.getInstance().syncUserInfoForBind(mContext,
									new Handler() {
										@Override
										public void handleMessage(Message msg) {
											if (msg.what == Global.SUCCESS) {
												dialogLoad
														.refreshView(clearHistroyInfo);
												currentLoadDate = clearHistroyInfo;
												Global.getInstance()
														.clearAllForChangeUserId(
																mContext,
																new Handler() {

																	@Override
																	public void handleMessage(
																			Message msg) {
																		if (msg.what == Global.SUCCESS) {
																			dialogLoad
																					.refreshView(sysFriend);
																			currentLoadDate = sysFriend;
																			Global.getInstance()
																					.syncFriend(
																							mContext,
																							new Handler() {

																								@Override
																								public void handleMessage(
																										Message msg) {
																									if (msg.what == Global.SUCCESS) {
																										dialogLoad
																												.refreshView(sysTask);
																										currentLoadDate = sysTask;
																										Global.getInstance()
																												.syncTasks(
																														mContext,
																														new Handler() {
																															@Override
																															public void handleMessage(
																																	Message msg) {
																																if (msg.what == Global.SUCCESS) {
																																	dialogLoad
																																			.refreshView(sysHolidayTask);
																																	currentLoadDate = sysHolidayTask;
																																	Global.getInstance()
																																			.importHolidy(
																																					mContext,
																																					new Handler() {

																																						@Override
																																						public void handleMessage(
																																								Message msg) {
																																							dialogLoad
																																									.refreshView(sysBirthdayTask);
																																							currentLoadDate = sysBirthdayTask;
																																							Global.getInstance()
																																									.importBirthday(
																																											mContext,
																																											new Handler() {

																																												@Override
																																												public void handleMessage(
																																														Message msg) {
																																													if (msg.what == Global.SUCCESS) {
																																														
																																														Global.getInstance()
																																																.deleteTempData(
																																																		mContext);
																																														currentLoadDate = -1;
																																														dialogDissMiss();
																																														initService();
																																													}
																																													super.handleMessage(msg);
																																												}

																																											});
																																							super.handleMessage(msg);
																																						}
																																					});
																																} else {
																																	dialogDissMiss();
																																}
																																super.handleMessage(msg);
																															}
																														});
																									} else {
																										dialogDissMiss();
																										super.handleMessage(msg);
																									}
																								}
																							});
																			super.handleMessage(msg);
																		} else {
																			dialogDissMiss();
																		}
																	}
																});

											} else {
												dialogDissMiss();
											}
										}
									});
						} else {
							failToService();
							dialogDissMiss();
							ErrorDialog dialogERror = new ErrorDialog(
									UserInfoActivity.this,
									R.layout.view_tv_title, null,
									null, null);
							dialogERror.showDialog(0);
						}
						super.handleMessage(msg);
					}
				});
	}

	/**
	 * Restores the earlier account state through Global.restoreOld and applies the online flag to
	 * the service again.
	 */
	private void failToService() {
		Global.getInstance().restoreOld(mContext);
		initService();
	}

	/**
	 * Common close for the sync chains' failures and most of their successes, and for the timeout.
	 * It asks again for the password flag, closes whichever dialogs are open, reloads the form,
	 * broadcasts the user-info change, stops the ticks by clearing isShowDialog and persists
	 * currentLoadDate. Example: a failure during tasks stores sysTask (3), so the guide stays off
	 * until a later run stores -1. Finally it cancels all of the app's notifications.
	 */
	private void dialogDissMiss() {
		clientIsHasPassword();
		if (accountDialog != null && accountDialog.isShowing()) {
			accountDialog.dismiss();
		}
		if (dialogLoad != null && dialogLoad.isShowing())
			dialogLoad.dismiss();
		if (dateDialogNew != null && dateDialogNew.isShowing())
			dateDialogNew.dismiss();
		initData();
		mContext.sendBroadcast(new Intent(
				"com.dalbemex.danke.reminder.INTENT_ACTION_USER_INFO_CHANGED"));
		isShowDialog = false;
		Setting.setIsOverTimeState(mContext, currentLoadDate);
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	// Shows the head image loaded in the background, or the default one
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 111:
				// A null bitmap from the background load falls back to head_default.
				if (message.obj == null) {
					img_userinfo_head.setImageResource(R.drawable.head_default);
					break;
				}
				img_userinfo_head.setImageDrawable(new BitmapDrawable(
						getResources(), (Bitmap) message.obj));
				break;
			}
			super.handleMessage(message);
		}
	};

	// Counts seconds while data loads and reports a timeout
	final Handler receivehandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				timerNum = timerNum + 1;
				if (timerNum >= overTime) {
					// isShowDialog is captured before dialogDissMiss clears it, so the error
					// dialog and failToService run only if the first network step was still
					// pending at the timeout.
					boolean stillWaiting = isShowDialog;
					dialogDissMiss();
					if (stillWaiting) {
						ErrorDialog dialog = new ErrorDialog(mContext,
								R.layout.view_tv_title, null,
								null, null);
						dialog.showDialog(1);
						failToService();
					}
				} else {
					// Rescheduling happens only while the first step is pending; once it succeeds
					// the ticks stop without any timeout.
					if (isShowDialog) {
						Message msg = new Message();
						msg.what = 1;
						receivehandler.sendMessageDelayed(msg, 1000);
					}
				}
				break;
			}
			super.handleMessage(message);
		}
	};

	/**
	 * Posts the first tick one second later; each chain runs it in a new Thread.
	 */
	public class MyThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			receivehandler.sendMessageDelayed(msg, 1000);
		}
	}

	/**
	 * Full-screen, non-cancelable progress dialog with an animated spinner and a status line that
	 * refreshView changes per step.
	 */
	private class LoadingDataDialog extends Dialog {
		private TextView loadingProgresstv;
		private View load_main_view;

		public LoadingDataDialog(Context context) {
			super(context, R.style.style_full_screen_dialog);
		}

		/**
		 * isShowOffline picks the opening text: 0, 1 and 2 select one of three string resources,
		 * and any other value, such as the 3 LoginDialog passes, keeps the layout's own text. The
		 * top compound drawable is cast to AnimationDrawable and stored in the activity's
		 * waitNetworkAnim, then restarted after show().
		 */
		public void showDialog(int isShowOffline) {
			setContentView(R.layout.loading_data);
			setCancelable(false);
			load_main_view = findViewById(R.id.load_main_view);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			load_main_view.setLayoutParams(layoutParams);
			loadingProgresstv = (TextView) findViewById(R.id.loadingProgresstv);
			waitNetworkAnim = (AnimationDrawable) loadingProgresstv
					.getCompoundDrawables()[1];
			loadingProgresstv
					.setCompoundDrawablesWithIntrinsicBounds(null,
							waitNetworkAnim, null, null);
			if (isShowOffline == 0) {
				loadingProgresstv
						.setText(R.string.interface_sync_account_info_from_http);
			} else if (isShowOffline == 1) {
				loadingProgresstv
						.setText(R.string.interface_sync_need_new_account_from_http);
			} else if (isShowOffline == 2) {
				loadingProgresstv
						.setText(R.string.interface_sync_need_old_account_from_http);
			}
			show();
			if (waitNetworkAnim.isRunning())
				waitNetworkAnim.stop();
			waitNetworkAnim.start();
		}

		/**
		 * Each step id maps to one string; ids not listed, such as syncUserInfo, leave the text
		 * unchanged.
		 */
		public void refreshView(int showView) {
			if (showView == sysFriend) {
				loadingProgresstv.setText(R.string.interface_sync_friend);
			}
			if (showView == sysTask) {
				loadingProgresstv.setText(R.string.interface_sync_task);
			}
			if (showView == sysHolidayTask) {
				loadingProgresstv
						.setText(R.string.interface_sync_task_holiday_from_http);
			}
			if (showView == clearHistroyInfo) {
				loadingProgresstv.setText(R.string.interface_clear_histroy);
			}
			if (showView == getAccountInfoFromHttp) {
				loadingProgresstv
						.setText(R.string.interface_sync_account_info_from_http);
			}
			if (showView == sysBirthdayTask) {
				loadingProgresstv
						.setText(R.string.interface_sync_task_birthday_from_http);
			}
			if (showView == sysOfflineTask) {
				loadingProgresstv
						.setText(R.string.interface_sync_task_offline);
			}
		}

		/**
		 * Stops the shared spinner before closing.
		 */
		@Override
		public void dismiss() {
			if (waitNetworkAnim != null && waitNetworkAnim.isRunning())
				waitNetworkAnim.stop();
			super.dismiss();
		}
	}

	/**
	 * Login form that binds this device to an account by id and password; on success it hands over
	 * to sysDateByOldLogin, which dismisses it at the end.
	 */
	public class LoginDialog extends Dialog implements View.OnClickListener {
		private TextView text_title;
		private EditText edit_login_account_name;
		private EditText edit_login_account_pass;
		private TextView tip_login_cancel;
		private TextView tip_login_ok;

		public LoginDialog(Context context) {
			super(context, R.style.dialog);
		}

		public void showDialog() {
			setContentView(R.layout.account_change_new);
			text_title = (TextView) findViewById(R.id.text_title);
			edit_login_account_name = (EditText) findViewById(R.id.edit_login_account_name);
			edit_login_account_pass = (EditText) findViewById(R.id.edit_login_account_pass);
			edit_login_account_name.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManagerUtil.showSoftInput(mContext, edit_login_account_name);
					edit_login_account_name.setError(null);
					edit_login_account_pass.setError(null);
					return false;
				}
			});
			edit_login_account_pass.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManagerUtil.showSoftInput(mContext, edit_login_account_pass);
					edit_login_account_name.setError(null);
					edit_login_account_pass.setError(null);
					return false;
				}
			});
			text_title.setText(R.string.login_account_title);
			tip_login_cancel = (TextView) findViewById(R.id.tip_login_cancel);
			tip_login_ok = (TextView) findViewById(R.id.tip_login_ok);
			tip_login_ok.setOnClickListener(this);
			tip_login_cancel.setOnClickListener(this);
			setCancelable(false);
			show();
			// The window animation and the delayed keyboard request are set after show(), so the
			// dialog window is already displayed; the keyboard is requested 100 ms later.
			getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
			new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    InputMethodManagerUtil.showSoftInput(mContext,
								edit_login_account_name);
                }
            }, 100l);
			
		}

		/**
		 * Stops the activity-wide waitNetworkAnim, which may be the spinner of a
		 * LoadingDataDialog.
		 */
		@Override
		public void dismiss() {
			if (waitNetworkAnim != null && waitNetworkAnim.isRunning())
				waitNetworkAnim.stop();
			super.dismiss();
		}

		/**
		 * Reuses the title to report a result: 0 shows the network wait text, 1 the login error
		 * text.
		 */
		public void changeView(int showView) {
			if (showView == 0) {
				text_title.setText(R.string.waiting_network);
			} else if (showView == 1) {
				text_title.setText(R.string.interface_login_error);
			}
		}

		/**
		 * Shows dialogLoad with code 3, then binds the device id with the typed id and password in
		 * the background. errorCode 1 sets the network title, 0 with no client sets the login
		 * error title, and 0 with a client stores it in Global and starts the login sync chain.
		 * Other codes only close the loading dialog.
		 */
		private void synchronousDate() {
			dialogLoad = new LoadingDataDialog(UserInfoActivity.this);
			dialogLoad.showDialog(3);
			new AsyncTask<Void, Void, Result<ClientVO>>() {

				@Override
				protected Result<ClientVO> doInBackground(Void... params) {
					ClientVO clientVo = new ClientVO();
					clientVo.setDeviceId(DeviceUtil.getDeviceId(mContext));
					clientVo.setId(edit_login_account_name.getText() + "");
					clientVo.setPassword(edit_login_account_pass.getText() + "");
					Result<ClientVO> returnVO = jsonService
							.bindClient(clientVo);
					return returnVO;
				}

				@Override
				protected void onPostExecute(Result<ClientVO> result) {
					waitNetworkAnim.stop();
					dialogLoad.dismiss();
					if (result.errorCode == 1) {
						changeView(0);
					} else if (result.errorCode == 0) {
						if (result.t == null) {
							changeView(1);
						} else {
							Global.getInstance().setClientVo(result.t);
							sysDateByOldLogin();
						}
					}
					super.onPostExecute(result);
				}

			}.execute();
		}

		/**
		 * Cancel hides the keyboard and closes. OK requires both trimmed fields to be non-empty,
		 * shaking the first empty one, before binding.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tip_login_cancel:
				InputMethodManagerUtil.hidenSoftInput(mContext, edit_login_account_name);
				dismiss();
				break;

			case R.id.tip_login_ok:
				if (StringUtil.isNullOrEmpty(edit_login_account_name.getText()
						.toString().trim())) {
					animationShake(edit_login_account_name);
					return;
				}
				if (StringUtil.isNullOrEmpty(edit_login_account_pass.getText()
						.toString().trim())) {
					animationShake(edit_login_account_pass);
					return;
				}
				Setting.setNetIsOkShowInit(mContext, true);
				synchronousDate();
				break;
			}

		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean flag = true;
			int keyCode = event.getKeyCode();
			int action = event.getAction();
			if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP) {
				if (isShowSoft) {
					InputMethodManagerUtil.hidenSoftInput(mContext, edit_login_account_name);
					InputMethodManagerUtil.hidenSoftInput(mContext, edit_login_account_pass);
					return flag;
				}
				if (isShowing()) {
					dismiss();
					return flag;
				}
			}
			flag = super.dispatchKeyEvent(event);

			return flag;
		}
	}

	/**
	 * Multi-step dialog for moving this device to another account, driven by currentAccount. The
	 * states are the NO_PASS warning, CHANGE_CONFIRM, NEW_INFO credential entry, CHANGE_ING while
	 * binding, and NOT_ONLINE to retry. changeView switches sections and labels, onClick advances
	 * the state, and synchronousDate binds and either loops back to NEW_INFO or starts
	 * sysDateChangeAccount.
	 */
	public class AccountChangeDialog extends Dialog implements
			View.OnClickListener {
		private LinearLayout change_view;
		private TextView loadingProgresstv;
		private TextView account_tip_content;
		private TextView text_tip_cancel, text_ip_ok, text_new_info_title;
		private EditText edit_account_name;
		private EditText edit_account_pass;
		private LinearLayout layout_change_ing, layout_account_new_info,
				tip_cancel, tip_ok;
		private RelativeLayout rlayout_account_no_pass;
		/**
		 * Own spinner, which hides the activity field of the same name within this class.
		 */
		private AnimationDrawable waitNetworkAnim;

		public AccountChangeDialog(Context context) {
			super(context, R.style.dialog);
		}

		/**
		 * Looks up the views and opens at the given state. The dialog is non-cancelable, so only
		 * its buttons and its back handling close it.
		 */
		public void showDialog(int showView) {
			setContentView(R.layout.account_change);
			change_view = (LinearLayout) findViewById(R.id.change_view);
			change_view.setOnClickListener(this);
			edit_account_name = (EditText) findViewById(R.id.edit_account_name);
			edit_account_pass = (EditText) findViewById(R.id.edit_account_pass);
			text_new_info_title = (TextView) findViewById(R.id.text_new_info_title);
			edit_account_name.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					isShowSoft = true;
					InputMethodManagerUtil.showSoftInput(mContext, edit_account_name);
					edit_account_name.setError(null);
					edit_account_pass.setError(null);
					return false;
				}
			});
			edit_account_pass.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					isShowSoft = true;
					InputMethodManagerUtil.showSoftInput(mContext, edit_account_pass);
					edit_account_name.setError(null);
					edit_account_pass.setError(null);
					return false;
				}
			});
			tip_cancel = (LinearLayout) findViewById(R.id.tip_cancel);
			tip_ok = (LinearLayout) findViewById(R.id.tip_ok);
			

			text_ip_ok = (TextView) findViewById(R.id.text_ip_ok);
			text_tip_cancel = (TextView) findViewById(R.id.text_tip_cancel);

			tip_ok.setOnClickListener(this);
			tip_cancel.setOnClickListener(this);
			layout_change_ing = (LinearLayout) findViewById(R.id.layout_change_ing);
			account_tip_content = (TextView) findViewById(R.id.account_tip_content);
			rlayout_account_no_pass = (RelativeLayout) findViewById(R.id.rlayout_account_no_pass);
			layout_account_new_info = (LinearLayout) findViewById(R.id.layout_account_new_info);
			setCancelable(false);
			changeView(showView, false, false);
			show();
			getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
		}

		@Override
		public void dismiss() {
			if (waitNetworkAnim != null && waitNetworkAnim.isRunning())
				waitNetworkAnim.stop();
			super.dismiss();
		}

		/**
		 * Records showView in currentAccount, then sets labels and icons and which of the three
		 * sections is visible: the no-password tip, the new-info form or the progress view.
		 * isCanRun and isSame matter only for ACCOUNT_NEW_INFO: a false isCanRun shows the plain
		 * title, otherwise isSame picks between two rebind titles.
		 */
		public void changeView(int showView, boolean isCanRun, boolean isSame) {
			currentAccount = showView;
			if (showView == ACCOUNT_NO_PASS) {
				text_ip_ok.setText(R.string.interface_account_ok);
				text_ip_ok.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_ok,
						0, 0, 0);
				text_tip_cancel.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_cancel,
						0, 0, 0);
				text_tip_cancel
						.setText(mContext
								.getString(R.string.interface_account_cancle));
				tip_ok.setVisibility(View.VISIBLE);
				layout_change_ing.setVisibility(View.GONE);
				layout_account_new_info.setVisibility(View.GONE);
				rlayout_account_no_pass.setVisibility(View.VISIBLE);
				account_tip_content
						.setText(R.string.interface_account_change_tip);
			} else if (showView == ACCOUNT_CHANGE_CONFIRM) {
				text_ip_ok.setText(R.string.interface_account_ok);
				text_ip_ok.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_ok,
						0, 0, 0);
				text_tip_cancel.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_cancel,
						0, 0, 0);
				text_tip_cancel
						.setText(mContext
								.getString(R.string.interface_account_cancle));
				tip_ok.setVisibility(View.VISIBLE);
				layout_change_ing.setVisibility(View.GONE);
				layout_account_new_info.setVisibility(View.GONE);
				rlayout_account_no_pass.setVisibility(View.VISIBLE);
				account_tip_content
						.setText(R.string.account_change_user_has_password_tip);
			} else if (showView == ACCOUNT_NEW_INFO) {
				text_tip_cancel
						.setText(mContext
								.getString(R.string.interface_account_cancle));
				text_tip_cancel.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_cancel,
						0, 0, 0);
				if (!isCanRun) {
					text_new_info_title
							.setText(R.string.interface_account_title);
					text_ip_ok.setText(R.string.interface_account_ok);
					text_ip_ok.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.dialog_ok,
							0,
							0, 0);
				} else {
					if (isSame) {
						text_new_info_title
								.setText(R.string.interface_same_account_title);
						text_ip_ok.setText(R.string.interface_rebind);
						text_ip_ok
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.dialog_rebind,
										0,
										0, 0);
					} else {
						text_new_info_title
								.setText(R.string.interface_is_not_same_account_title);
						text_ip_ok.setText(R.string.interface_rebind);
						text_ip_ok
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.dialog_rebind,
										0,
										0, 0);
					}
				}
				// This state focuses the id field and opens the keyboard, setting isShowSoft so
				// that back hides the keyboard first.
				tip_ok.setVisibility(View.VISIBLE);
				edit_account_name.requestFocus();
				layout_change_ing.setVisibility(View.GONE);
				layout_account_new_info.setVisibility(View.VISIBLE);
				rlayout_account_no_pass.setVisibility(View.GONE);
				InputMethodManagerUtil.showSoftInput(mContext, edit_account_name);
				isShowSoft = true;
			} else if (showView == ACCOUNT_CHANGE_ING) {
				text_ip_ok.setText(R.string.interface_account_ok);
				text_tip_cancel
						.setText(mContext
								.getString(R.string.interface_account_cancle));
				text_ip_ok.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_ok,
						0, 0, 0);
				text_tip_cancel.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_cancel,
						0, 0, 0);
				tip_ok.setVisibility(View.GONE);
				layout_change_ing.setVisibility(View.VISIBLE);
				layout_account_new_info.setVisibility(View.GONE);
				rlayout_account_no_pass.setVisibility(View.GONE);
				InputMethodManagerUtil.hidenSoftInput(mContext, edit_account_name);
			} else if (showView == ACCOUNT_CHANGE_NOT_ONLINE) {
				text_tip_cancel
						.setText(mContext
								.getString(R.string.interface_account_cancle));
				text_ip_ok.setText(R.string.interface_re_account);
				text_ip_ok.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_ok,
						0, 0, 0);
				text_tip_cancel.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_cancel,
						0, 0, 0);
				tip_ok.setVisibility(View.VISIBLE);
				layout_change_ing.setVisibility(View.GONE);
				layout_account_new_info.setVisibility(View.GONE);
				rlayout_account_no_pass.setVisibility(View.VISIBLE);
				account_tip_content
						.setText(R.string.interface_account_change_error);
			} else if (showView == ACCOUNT_CHANGE_BEGIN_USERT) {
				text_ip_ok.setText(R.string.interface_account_ok);
				text_ip_ok.setVisibility(View.GONE);
				text_tip_cancel
						.setText(mContext
								.getString(R.string.interface_quite_account_and_restore));
				text_tip_cancel.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_ok,
						0, 0, 0);
				text_ip_ok.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.dialog_ok,
						0, 0, 0);
				layout_change_ing.setVisibility(View.GONE);
				layout_account_new_info.setVisibility(View.GONE);
				rlayout_account_no_pass.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Switches to the progress state, loads progress_round as the left compound drawable and
		 * starts it, then binds in the background.
		 */
		private void synchronousDate() {
			changeView(ACCOUNT_CHANGE_ING, false, false);
			loadingProgresstv = (TextView) findViewById(R.id.loadingProgresstv);
			loadingProgresstv
					.setCompoundDrawablesWithIntrinsicBounds(
							R.anim.progress_round,
							0, 0, 0);
			waitNetworkAnim = (AnimationDrawable) loadingProgresstv
					.getCompoundDrawables()[0];
			loadingProgresstv
					.setCompoundDrawablesWithIntrinsicBounds(
							waitNetworkAnim,
							null, null,
							null);
			if (waitNetworkAnim != null && waitNetworkAnim.isRunning())
				waitNetworkAnim.stop();
			waitNetworkAnim.start();
			new AsyncTask<Void, Void, Result<ClientVO>>() {
				@Override
				protected Result<ClientVO> doInBackground(Void... params) {
					ClientVO clientVo = new ClientVO();
					clientVo.setDeviceId(DeviceUtil.getDeviceId(mContext));
					clientVo.setId(edit_account_name.getText() + "");
					clientVo.setPassword(edit_account_pass.getText() + "");
					Result<ClientVO> returnVO = jsonService
							.bindClient(clientVo);
					return returnVO;
				}

				@Override
				protected void onPostExecute(Result<ClientVO> result) {
					waitNetworkAnim.stop();
					// errorCode 1 leads to NOT_ONLINE, where OK retries. errorCode 0 without a
					// client returns to NEW_INFO with isCanRun true and isSame false.
					if (result.errorCode == 1) {
						changeView(ACCOUNT_CHANGE_NOT_ONLINE, false, false);
					} else if (result.errorCode == 0) {
						if (result.t == null) {
							changeView(ACCOUNT_NEW_INFO, true, false);
						} else {
							ClientVO vo = result.t;
							// Compares the bound id with the shown one. txt_userinfo_account holds
							// "( id )", so substring(1, length - 1) drops the parentheses and trim
							// drops the spaces. Example: "( 12345 )" becomes " 12345 " and then
							// "12345". Equal ids show the same-account rebind view; different ids
							// start the change chain.
							String accountId = txt_userinfo_account.getText()
									+ "";
							String newaccountId = accountId.substring(1,
									accountId.length() - 1);
							if (vo.getId().equals(newaccountId.trim())) {
								changeView(ACCOUNT_NEW_INFO, true, true);
							} else {
								Global.getInstance().setClientVo(result.t);
								sysDateChangeAccount();
							}
						}
					}
					super.onPostExecute(result);
				}

			}.execute();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tip_cancel:
				if (currentAccount == ACCOUNT_CHANGE_ING) {
					changeView(ACCOUNT_NEW_INFO, false, false);
				} else if (currentAccount == ACCOUNT_NEW_INFO) {
					InputMethodManagerUtil.hidenSoftInput(mContext, edit_account_name);
					if (waitNetworkAnim != null && waitNetworkAnim.isRunning())
						waitNetworkAnim.stop();
					dismiss();
					break;
				} else {
					if (waitNetworkAnim != null && waitNetworkAnim.isRunning())
						waitNetworkAnim.stop();
					dismiss();
				}
				break;

			case R.id.tip_ok:
				if (currentAccount == ACCOUNT_NO_PASS) {
					changeView(ACCOUNT_CHANGE_CONFIRM, false, false);
				} else if (currentAccount == ACCOUNT_CHANGE_CONFIRM) {
					changeView(ACCOUNT_NEW_INFO, false, false);
				} else if (currentAccount == ACCOUNT_NEW_INFO) {
					String name = edit_account_name.getText() + "";
					String pass = edit_account_pass.getText() + "";
					// The three checks cover every missing-value case: both empty, or only the
					// name empty, shake the name field; only the password empty shakes the
					// password field.
					if (StringUtil.isNullOrEmpty(name)
							&& StringUtil.isNullOrEmpty(pass)) {
						animationShake(edit_account_name);
						return;
					}
					if (StringUtil.isNullOrEmpty(name)
							&& StringUtil.isNotNullOrEmpty(pass)) {
						animationShake(edit_account_name);
						return;
					}
					if (StringUtil.isNullOrEmpty(pass)
							&& StringUtil.isNotNullOrEmpty(name)) {
						animationShake(edit_account_pass);
						return;
					}
					synchronousDate();
				} else if (currentAccount == ACCOUNT_CHANGE_NOT_ONLINE) {
					synchronousDate();
				}
				break;
			}

		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean flag = true;
			int keyCode = event.getKeyCode();
			int action = event.getAction();
			if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP) {
				if (isShowSoft) {
					InputMethodManagerUtil.hidenSoftInput(mContext, edit_account_name);
					InputMethodManagerUtil.hidenSoftInput(mContext, edit_account_pass);
					isShowSoft = false;
				}else{
					dismiss();	
				}
			} else {
				flag = super.dispatchKeyEvent(event);
			}

			return flag;
		}
	}

	/**
	 * Button that submits the password panel; initUI wires it.
	 */
	private TextView text_save_pass;

	@Override
	public void asyncFinish() {
		initData();
	}

	/**
	 * Shows a new head bitmap and keeps it in headBitmap so that the next save moves the crop
	 * file. A null bitmap, or a call before initUI has set the view, is ignored.
	 */
	public void setUserinfoHead(Bitmap bitmap) {
		if (img_userinfo_head != null && bitmap != null) {
			headBitmap = bitmap;
			img_userinfo_head.setImageDrawable(new BitmapDrawable(
					getResources(), bitmap));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 3021) {
				try {
					File file = Setting.getCropImageFile(mContext);
					headBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (headBitmap != null) {
						setUserinfoHead(headBitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies the form values into nowUser, replaces the local head file when a new image was
	 * chosen, and writes to the database only when something changed. Only the nickname is
	 * trimmed, and an unchecked male button stores Female.
	 */
	private void saveUserinfo() {
		flayout_setting_contact_head.requestFocus();
		String nickName = edit_userinfo_nickname_edit.getText().toString();
		String phone = edit_userinfo_phone_edit.getText().toString();
		String gmail = edit_userinfo_gmail_edit.getText().toString();
		String weibo = edit_userinfo_weibo_xinlang_edit.getText().toString();
		String qq = edit_userinfo_qq_edit.getText().toString();
		nowUser.setName(nickName.trim());
		nowUser.setGmailAccount(gmail);
		nowUser.setPhoneNumber(phone);
		nowUser.setWeibo(weibo);
		nowUser.setQq(qq);
		if (rad_userinfo_male.isChecked()) {
			nowUser.setGender(FriendDBService.Gender.Male.name());
		} else {
			nowUser.setGender(FriendDBService.Gender.Female.name());
		}
		// Measures the old head file so that a save with equal fields but a different image still
		// counts as a change.
		if (oldUser != null && StringUtil.isNotNullOrEmpty(oldUser.getPhotoLocal())) {
			File file = new File(oldUser.getPhotoLocal());
			if (file.exists()) {
				headIconOld = new File(oldUser.getPhotoLocal()).length();
			}
		}
		// New head: the old file is deleted, the directory is ensured, and the crop file is moved
		// to the photo directory plus the server id. Example: a photo path of /data/photos and
		// server id 42 give /data/photos/42.
		if (headBitmap != null) {
			String oldPath = nowUser.getPhotoLocal();
			FileUtil.deleteFile(oldPath);
			String path = Config.getFriendPhotoPath();
			FileUtil.isExistDirectory(path);
			String absPath = path + File.separator
					+ Setting.getServerId(mContext);
			FileUtil.reNameToNewFile(
					Setting.getCropImageFile(mContext), absPath, mContext);
			nowUser.setPhotoLocal(absPath);
			if (StringUtil.isNotNullOrEmpty(nowUser.getPhotoLocal())) {
				File file = new File(nowUser.getPhotoLocal());
				if (file.exists()) {
					headIconNew = new File(nowUser.getPhotoLocal()).length();
				}
			}
		}
		// && binds tighter than ||, so the write happens when the records differ, or when at least
		// one size was measured and the two sizes differ. Example: equal records with 2048 and
		// 4096 bytes are written; with both sizes -1 only equals decides. The version is copied
		// from oldUser before the update, and the update action is broadcast.
		if (!nowUser.equals(oldUser) || (headIconOld != -1 || headIconNew != -1) && headIconOld != headIconNew) {
			nowUser.setVersion(oldUser.getVersion());
			friendDbService.updateFriend(nowUser);
			Intent updateIntent = new Intent();
			updateIntent
					.setAction("com.dalbemex.danke.reminder.INTENT_UPDATE_USERINFO_ENTITY_ACTION");
			mContext.sendBroadcast(updateIntent);
			Toast.makeText(mContext, R.string.setting_save_success,
					Toast.LENGTH_SHORT).show();
		}
		// Applies the online flag to AssistantService on every save, without the server id check
		// that initService makes.
		boolean isSaveLineState = Setting.getIsOnLine(mContext);// 用户是否在线
		Intent intent = new Intent(mContext, AssistantService.class);
		if (!isSaveLineState) {
			mContext.stopService(intent);
		} else {
			mContext.startService(intent);
		}
		InputMethodManagerUtil.showSoftInput(mContext, edit_userinfo_nickname_edit);
	}

	/**
	 * Releases resources: stops the pool, drops the database service and the receiver, clears
	 * nowUser and recycles headBitmap.
	 */
	private void destoryParams() {
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
		friendDbService = null;
		unRegisterReceiver();
		nowUser = null;
		if (headBitmap != null) {
			headBitmap.recycle();
			headBitmap = null;
		}

	}

	@Override
	protected void onDestroy() {
		destoryParams();
		unRegisterReceiver();
		headBitmap = null;
		super.onDestroy();
	}
}
