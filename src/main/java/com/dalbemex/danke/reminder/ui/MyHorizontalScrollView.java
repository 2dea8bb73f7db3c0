package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that says whether a finger is scrolling it. The flag is set on the down
 * event when the content is wider than the view, and cleared on up or cancel.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private boolean isScroll = false;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isScroll() {
		return isScroll;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isScroll = getChildCount() > 0 && getChildAt(0).getWidth() > getWidth();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isScroll = false;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
