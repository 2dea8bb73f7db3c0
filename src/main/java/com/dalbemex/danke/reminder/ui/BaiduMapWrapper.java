package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame around the map view that reports a long press (with its position in this frame) and the
 * touch-up that ends it. The touches still go on to the map.
 */
public class BaiduMapWrapper extends FrameLayout {

	public interface DalbemexLongClickListener {
		void onLongClick(float x, float y);

		void onTouchUpAfterLongClick();
	}

	private DalbemexLongClickListener longClickListener;
	private float downX, downY;
	private boolean isLongClicked = false;
	private final int touchSlop;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			isLongClicked = true;
			if (longClickListener != null) {
				longClickListener.onLongClick(downX, downY);
			}
		}
	};

	public BaiduMapWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnLongClickListener(DalbemexLongClickListener listener) {
		this.longClickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			isLongClicked = false;
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag is a map pan, not a long press.
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				removeCallbacks(longPress);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			if (isLongClicked && longClickListener != null) {
				longClickListener.onTouchUpAfterLongClick();
			}
			isLongClicked = false;
			break;
		default:
			// A second finger (zoom) cancels the long press.
			removeCallbacks(longPress);
			break;
		}
		// The gesture stays with the map area even when the map view does not consume it, so the
		// move and up events keep arriving here.
		super.dispatchTouchEvent(ev);
		return true;
	}
}
