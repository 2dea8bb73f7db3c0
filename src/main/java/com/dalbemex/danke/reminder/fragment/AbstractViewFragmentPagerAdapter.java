/*
 * Feeds a ViewPager whose page count is the size of a tab list filled by setFragmentData, so the
 * pager shows no pages until that call. getItem builds a tab's fragment the first time its
 * position is requested and stores it on that TabInfo, so each position keeps one instance for the
 * life of the adapter.
 */
package com.dalbemex.danke.reminder.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Pager adapter that holds one page per fragment class and creates each
 * fragment lazily, either through a {@link FragmentCreator} or by
 * {@link Fragment#instantiate}.
 */
public abstract class AbstractViewFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * One entry per page, in page order; the array index passed to setFragmentData becomes the
	 * page position.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	protected final Context mContext;
	private final ViewPager mViewPager;
	/**
	 * When null, getItem falls back to Fragment.instantiate with the class name.
	 */
	private FragmentCreator fragmentCreator;

	public AbstractViewFragmentPagerAdapter(FragmentActivity activity,
			ViewPager pager, FragmentCreator fragmentCreator) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mViewPager = pager;
		this.fragmentCreator = fragmentCreator;
	}
	/**
	 * 创建fragments
	 */
	public void setFragmentData(Class<?>[] clss) {
		// A null array adds nothing but still notifies; a second call appends after the existing
		// tabs rather than replacing them.
		if (clss != null) {
			for (int i = 0; i < clss.length; i++) {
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
		TabInfo info = mTabs.get(position);
		Fragment fragment;
		// Later calls for the same position return this stored fragment instead of building
		// another.
		if(info.fragment != null){
			fragment = info.fragment;
		}else{
			if(fragmentCreator != null)
				fragment = fragmentCreator.createFragment(info.clss.getName());
			else
				fragment = Fragment.instantiate(mContext,info.clss.getName());
			info.fragment = fragment;
		}
		return fragment;
	}

	static final class TabInfo {
		private final Class<?> clss;
		private Fragment fragment;

		TabInfo(int _index, Class<?> _class) {
			clss = _class;
		}
	}
	/**
	 * Receives the fully qualified class name from Class.getName, such as a.b.MyFragment, and must
	 * return a fragment for it.
	 */
	public static interface FragmentCreator{
		Fragment createFragment(String className);
	}
}
