/*
 * Offers two ways to invite friends: an SMS route that opens MsgInviteFriendActivity, shown only
 * when the SIM reports ready, and a messaging-app route. For the messaging-app route, onClick
 * calls isInstallWX, which checks whether the app's package is installed. If it is, the share
 * title and description go to the main activity held by Global; if not, the inner
 * LoadingDataDialog asks the user and can open the app's download page in a browser. The dialog is
 * kept in a field so that onDestroyView can dismiss it.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.util.Global;

public class MsgInviteFriendFragment extends Fragment implements View.OnClickListener {

	private View contentView;

	private Context mContext;

	private View text_msg_invite_friend, text_wx_invite_friend;

	private ImageView img_msg_line;

	/**
	 * This is the page the dialog's confirm button opens through an ACTION_VIEW intent.
	 */
	private String url = "http://weixin.qq.com/";

	/**
	 * Set only when the install prompt is shown; it is null otherwise and after onDestroyView.
	 */
	private LoadingDataDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_msg_contatc, null);
		mContext = getActivity();

		text_msg_invite_friend = contentView
				.findViewById(R.id.text_msg_invite_friend);
		text_wx_invite_friend = contentView
				.findViewById(R.id.text_wx_invite_friend);
		text_msg_invite_friend.setOnClickListener(this);
		text_wx_invite_friend.setOnClickListener(this);
		img_msg_line = (ImageView) contentView.findViewById(R.id.img_msg_line);

		// The SMS row and its divider line are shown or hidden together, so the divider never
		// appears without its row.
		if (isCanUseSim()) {
			text_msg_invite_friend.setVisibility(View.VISIBLE);
			img_msg_line.setVisibility(View.VISIBLE);
		} else {
			text_msg_invite_friend.setVisibility(View.GONE);
			img_msg_line.setVisibility(View.GONE);
		}

		return contentView;
	}

	@Override
	public void onDestroyView() {
		// Dismisses the install prompt and drops its reference so it is not held past the view.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		super.onDestroyView();
	}

	/**
	 * 判断是否插入了sim卡
	 * 
	 * @return
	 */
	public boolean isCanUseSim() {
		// Any failure while reading the SIM state, such as a null telephony service, falls through
		// to false, which hides the SMS option.
		try {
			TelephonyManager mgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			return TelephonyManager.SIM_STATE_READY == mgr.getSimState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void isInstallWX() {
		/* 判断是否安装微信 */
		PackageInfo packageInfo = null;
		try {
			PackageManager pm = mContext.getPackageManager();
			// A flags value of 0 asks only for basic package info; a NameNotFoundException means
			// the package is not installed and leaves packageInfo null.
			packageInfo = pm.getPackageInfo("com.tencent.mm", 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			dialog = new LoadingDataDialog(mContext);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});
			dialog.showDialog();
		} else {
			String title = mContext.getString(R.string.share_app_title);
			String description = mContext
					.getString(R.string.share_app_description);
			// If no main activity is registered in Global, the share is skipped without any
			// message.
			if (Global.getInstance().getMainActivity() != null) {
				Global.getInstance().getMainActivity()
						.sendMessageToWX(title, description);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_msg_invite_friend:
			Intent send = new Intent(mContext, MsgInviteFriendActivity.class);
			startActivity(send);
			getActivity().overridePendingTransition(R.anim.dialog_enter_enter,
					R.anim.dialog_enter_exit);
			break;
		case R.id.text_wx_invite_friend:
			isInstallWX();
			break;
		}
	}

	/**
	 * This is an inner, non-static class so that the confirm button can use the fragment's url and
	 * startActivity.
	 */
	public class LoadingDataDialog extends Dialog {
		private TextView tip_cancel, tip_ok;
		private View install_main_view;

		public LoadingDataDialog(Context context) {
			super(context, R.style.Theme_alert_dialog);
		}

		public void showDialog() {
			setContentView(R.layout.install_weixin_dialog);
			// Because the dialog is not cancelable, it closes only through the two buttons, a tap
			// on the main view, the back-key handling below, or onDestroyView.
			setCancelable(false);
			tip_cancel = (TextView) findViewById(R.id.tip_cancel);
			tip_ok = (TextView) findViewById(R.id.tip_ok);
			install_main_view = (View) findViewById(R.id.install_main_view);
			install_main_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			show();

			tip_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			tip_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					// The browser is started through the fragment, and then the prompt is
					// dismissed.
					startActivity(intent);
					dismiss();
				}
			});
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			int keyCode = event.getKeyCode();
			int action = event.getAction();
			// to handle back key
			if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP) {
				if (isShowing()) {
					dismiss();
				}
			}
			return super.dispatchKeyEvent(event);
		}
	}
}
