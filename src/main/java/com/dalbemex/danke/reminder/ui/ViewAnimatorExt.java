/*
 * Extends ViewAnimator so one child switch can use its own in and out animations, or none at all.
 * The animations that were configured before the switch are put back afterwards.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ViewAnimator;

public class ViewAnimatorExt extends ViewAnimator
{
    
    public ViewAnimatorExt(Context context)
    {
        super(context);
    }
    
    public ViewAnimatorExt(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setDisplayedChildDiffAnim(int whichChild, Animation inAnim, Animation outAnim)
    {
        Animation nowInAnim = getInAnimation();
        Animation nowOutAnim = getOutAnimation();
        setInAnimation(inAnim);
        setOutAnimation(outAnim);
        // The passed animations are given to the children during this call, so restoring the saved
        // ones right after it does not change this switch.
        setDisplayedChild(whichChild);
        setInAnimation(nowInAnim);
        setOutAnimation(nowOutAnim);
    }
    
    public void setDisplayedChildNoAnim(int whichChild)
    {
        // Passing null for both animations makes the switch happen instantly.
        setDisplayedChildDiffAnim(whichChild, null, null);
    }

}
