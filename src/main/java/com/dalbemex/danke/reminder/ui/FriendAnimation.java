package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a panel open or shut by animating its bottom margin: open goes from -height to 0, shut
 * from 0 to -height, and a shut panel ends GONE. Callers pair it with a fade in an AnimationSet.
 */
public class FriendAnimation extends Animation {

	private final View animatedView;
	private final ViewGroup.MarginLayoutParams params;
	private final int marginStart;
	private final int marginEnd;
	private final boolean isHide;

	/**
	 * @param deleteView the row's delete button; its visibility is set by the caller
	 * @param isHide true to shut the panel, false to open it
	 */
	public FriendAnimation(View deleteView, int duration, View view, boolean isHide, int height, Context context) {
		setDuration(duration);
		this.isHide = isHide;
		animatedView = view;
		params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		marginStart = isHide ? 0 : -height;
		marginEnd = isHide ? -height : 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			params.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
		} else {
			params.bottomMargin = marginEnd;
			// A shut panel is gone, so isShown() tells the callers it is closed.
			if (isHide) {
				animatedView.setVisibility(View.GONE);
			}
		}
		animatedView.requestLayout();
	}
}
