/*
 * Shows the about screen and closes it, with a custom exit animation, on three triggers: a tap on
 * the back image, a back-key release, or a mostly horizontal rightward drag. dispatchTouchEvent
 * records the down point and checks each move against the system touch slop. All three triggers go
 * through one helper that finishes the activity and overrides the transition.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.dalbemex.danke.reminder.R;

public class AboutActivity extends Activity  implements View.OnClickListener{


    private Context mContext;
    private ImageView img_about_back;
    private float downX = 0;
    private float downY = 0;
    private int touchSlop = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.about_activity);
		img_about_back = (ImageView)this.findViewById(R.id.about_back);
		img_about_back.setOnClickListener(this);
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Slop is read again on every event; it is in pixels scaled for the screen density.
		touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			break;

		case MotionEvent.ACTION_MOVE:
			// xDiff is signed, so only a rightward drag counts. With a slop of 16, a move 20 right
			// and 5 down closes the screen, while 20 left does not.
			float xDiff = ev.getX() - downX;

			float yDiff = Math.abs(ev.getY() - downY);

			if (xDiff >= touchSlop && yDiff <= touchSlop) {
				animatioFinsh();
			}
			break;
		}
		// Touches are still passed on, so child views keep getting them.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()) {
			animatioFinsh();
		}
		return super.dispatchKeyEvent(event);
	}

	private void animatioFinsh() {
		AboutActivity.this.finish();
		// Called right after finish() so these animations replace the default exit transition.
		AboutActivity.this.overridePendingTransition(R.anim.month_to_year, R.anim.day_to_month);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_back:
			animatioFinsh();
			break;
		default:
			break;
		}
	}

}
