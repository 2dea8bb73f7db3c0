package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.ui.list.AbstractList;

/**
 * Row part that is cleared by a horizontal swipe. Subclasses set source (the child that moves) in
 * onFinishInflate and do the clearing in callListCrossListeners, which runs once source has been
 * swiped past crossFloat of the width in either direction. A shorter swipe slides it back.
 */
public abstract class AbstractCrossViewForLinearLayout extends LinearLayout {

	protected Context mContext;
	protected TaskService mTaskService;
	/** The child view the swipe moves; its tag holds the task id. */
	protected View source;
	protected float downStart_x, downStart_y, downMove_y;
	protected int sourceLeft, sourceTop, sourceRight, sourceBottom;
	protected boolean isMoveLeft = false;
	/** Alpha the row had after the last move, and the lowest alpha it fades to. */
	protected float preAlpha = 1.0f;
	protected float minFloat = 0.2f;
	protected int screenWidth;
	protected int touchSlop;
	private float crossFloat = 0.4f;

	public AbstractCrossViewForLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mTaskService = new TaskService(context);
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Clears what this row shows for the task in source's tag. Returns true when handled.
	 */
	public abstract boolean callListCrossListeners(AbstractList anydolist, int offsetX, int offsetY, boolean isFromDownStartPoint);

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (source == null || source.getVisibility() != View.VISIBLE) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downStart_x = ev.getX();
			downMove_y = ev.getY();
			downStart_y = ev.getRawY();
			sourceLeft = source.getLeft();
			sourceTop = source.getTop();
			sourceRight = source.getRight();
			sourceBottom = source.getBottom();
			preAlpha = 1.0f;
			return false;
		case MotionEvent.ACTION_MOVE:
			// Claims a mainly horizontal move at touchSlop, before the row around it (which waits
			// for twice touchSlop), and keeps the parents from taking the gesture.
			float dx = Math.abs(ev.getX() - downStart_x);
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downMove_y)) {
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Gets the moves only after onInterceptTouchEvent claimed them, as in CrossViewForTask, so a
	 * tap still reaches the row.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (source == null) {
			return false;
		}
		float offset = ev.getX() - downStart_x;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			isMoveLeft = offset < 0;
			float endAlpha = Math.max(minFloat, 1.0f - Math.abs(offset / (getWidth() / 2F)));
			AlphaAnimation alpha = new AlphaAnimation(preAlpha, endAlpha);
			alpha.setFillAfter(true);
			source.startAnimation(alpha);
			preAlpha = endAlpha;
			source.layout(sourceLeft + (int) offset, sourceTop, sourceRight + (int) offset, sourceBottom);
			postInvalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int duration = 200;
			AnimationSet set = new AnimationSet(false);
			source.layout(sourceLeft, sourceTop, sourceRight, sourceBottom);
			if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(offset) >= getWidth() * crossFloat) {
				// Slides on out of the side it was swiped to, then clears.
				set.addAnimation(new AlphaAnimation(preAlpha, minFloat));
				set.addAnimation(new TranslateAnimation(offset, isMoveLeft ? -screenWidth : screenWidth, 0, 0));
				set.setDuration(duration);
				set.setFillAfter(true);
				source.startAnimation(set);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						callListCrossListeners(null, (int) downStart_x, (int) downStart_y, true);
						source.clearAnimation();
					}
				}, duration);
			} else {
				set.addAnimation(new AlphaAnimation(preAlpha, 1.0f));
				set.addAnimation(new TranslateAnimation(offset, 0, 0, 0));
				set.setDuration(duration);
				source.startAnimation(set);
			}
			preAlpha = 1.0f;
			return true;
		default:
			return false;
		}
	}
}
