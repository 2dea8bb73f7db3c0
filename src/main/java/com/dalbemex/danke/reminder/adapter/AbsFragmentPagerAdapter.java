/*
 * Supplies a ViewPager with one fragment per class given to setFragmentData. Each fragment is
 * created only the first time getItem asks for its position, and it is then cached in that
 * position's TabInfo so later calls return the same instance.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public abstract class AbsFragmentPagerAdapter extends FragmentPagerAdapter {
	protected final Context mContext;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private final ViewPager mViewPager;

	/**
	 * One tab: the fragment class to create and, once getItem has created it, its instance.
	 */
	static final class TabInfo {
		private final Class<?> clss;
		private Fragment fragment;

		TabInfo( int pos, Class<?> _class) {
			clss = _class;
		}
	}

	public AbsFragmentPagerAdapter(FragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mViewPager = pager;
	}
	
	/**
	 * Appends to the existing tabs rather than replacing them; a null array adds nothing but still
	 * notifies the pager.
	 */
	public void setFragmentData (Class<?> clss[]) {
		if(clss != null) {
			for(int i=0;i<clss.length;i++) {
				TabInfo info = new TabInfo(i, clss[i]);
				mTabs.add(info);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f;
		TabInfo info = mTabs.get(position);
		if(info.fragment != null) {
			f = info.fragment;
		} else {
			// The support library creates the fragment from its class name, which needs a public
			// no-argument constructor on that class.
			f = Fragment.instantiate(mContext, info.clss.getName());
			info.fragment = f;
		}
		return f;
	}
}
