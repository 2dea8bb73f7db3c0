/*
 * Lets the user type and send feedback, with the soft keyboard opened shortly after the screen
 * starts. Blank text makes the box shake. Otherwise the text goes to the push manager, the box is
 * cleared, a toast is shown, the keyboard is hidden, an event is logged and the screen closes. A
 * rightward swipe or a released back key also closes it with a slide animation.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

public class FeedBackActivity extends Activity implements
		View.OnClickListener {

	private Context mContext;
	private ImageView img_feedback;
	private TextView text_send;
	private EditText edit_content;
	private float downX = 0, downY = 0;
	private int touchSlop = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_feedback);

		img_feedback = (ImageView) findViewById(R.id.img_feedback);
		text_send = (TextView) findViewById(R.id.text_send);
		edit_content = (EditText) findViewById(R.id.edit_content);
		img_feedback.setOnClickListener(this);
		text_send.setOnClickListener(this);

		// The keyboard request is posted to run 100 ms later, after onCreate has returned.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManagerUtil.showSoftInput(mContext, edit_content);
			}
		}, 100L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Same swipe test as elsewhere. With slop 24, moving from (100,500) to (130,510)
				// closes the screen.
				if ((ev.getX() - downX) >= touchSlop && Math.abs(ev.getY() - downY) <= touchSlop) {
					animatioFinsh();
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (KeyEvent.ACTION_UP == event.getAction()) {
				animatioFinsh();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_feedback:

				InputMethodManagerUtil.hidenSoftInput(mContext, edit_content);
				animatioFinsh();
				break;
			case R.id.text_send:
				// Appending "" turns the Editable into a String. Whitespace-only input counts as
				// empty, but the untrimmed text is what gets sent.
				String content = edit_content.getText() + "";
				if (StringUtil.isNullOrEmpty(content.trim())) {
					Animation shakeAnimation = AnimationUtils.loadAnimation(
							this, R.anim.shake_x);
					edit_content.startAnimation(shakeAnimation);
					return;
				}
				AssistantService.getPushManager(mContext)
						.addSendFeedbackToServer(content);
				edit_content.setText("");
				edit_content.setHint(R.string.feedback_null);
				// Duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(mContext, R.string.feedback_success, 0).show();
				InputMethodManagerUtil.hidenSoftInput(mContext, edit_content);
				FlurryUtil.onEvent(mContext,
						"Settings_ClickSendFeedback", null);
				animatioFinsh();
				break;

			default:
				break;
		}

	}

	/**
	 * The transition is overridden after finish() so it applies to this closing.
	 */
	private void animatioFinsh() {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_right);
	}

}
