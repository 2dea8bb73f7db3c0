/*
 * Adds nothing to AbstractViewFragmentPagerAdapter; the constructor only forwards the activity,
 * pager and optional fragment creator.
 */
package com.dalbemex.danke.reminder.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

/**
 * 铃声fragment
 *
 */
public class RingFragmentPagerAdapter extends
		AbstractViewFragmentPagerAdapter {


	public RingFragmentPagerAdapter(FragmentActivity activity,
			ViewPager pager,FragmentCreator fragmentCreator) {
		super(activity, pager, fragmentCreator);
	}

}
