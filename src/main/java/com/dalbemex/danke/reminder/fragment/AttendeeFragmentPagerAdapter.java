/*
 * Adds nothing to AbstractViewFragmentPagerAdapter; the constructor only forwards the activity,
 * pager and optional fragment creator.
 */
package com.dalbemex.danke.reminder.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

/**
 * 参与人fragment
 *
 */
public class AttendeeFragmentPagerAdapter extends
		AbstractViewFragmentPagerAdapter {


	public AttendeeFragmentPagerAdapter(FragmentActivity activity,
			ViewPager pager,FragmentCreator fragmentCreator) {
		super(activity, pager, fragmentCreator);
	}

}
