/*
 * Moves a window-attached view from a start point to a target point by rewriting its
 * WindowManager.LayoutParams x and y on each animation frame. The caller supplies both the layout
 * params and the WindowManager that holds the view.
 */
package com.dalbemex.danke.reminder.ui;

import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewAnimation extends Animation
{
    View mViewToAnimate = null;
    int mInitX;
    int mInitY;
    int mDiffX;
    int mDiffY;
    
    WindowManager.LayoutParams mWindowParams;
    WindowManager               mWindowManager;

    public ViewAnimation(WindowManager.LayoutParams lp, WindowManager wm,
            View viewToAnimate, int initX, int initY, int targetX, int targetY)
    {
        mWindowParams = lp;
        mWindowManager = wm;
        mInitX = initX;
        mInitY = initY;
        // Stores offsets rather than targets, so each frame computes start plus offset times the
        // interpolated fraction.
        mDiffX = targetX - initX;
        mDiffY = targetY - initY;
        mViewToAnimate = viewToAnimate;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);

        // Nothing is written when interpolatedTime reaches 1.0, so the last position applied comes
        // from the frame before it.
        if (interpolatedTime < 1.0f)
        {
            // With initX 0, targetX 200 and interpolatedTime 0.25, x becomes 50.
            mWindowParams.x = (int) (mInitX + mDiffX * interpolatedTime);
            mWindowParams.y = (int) (mInitY + mDiffY * interpolatedTime);
            try {
                mWindowManager.updateViewLayout(mViewToAnimate,
                        mWindowParams);
            }
            catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

}
