/*
 * Base for screens that pick attendees from tabbed pages. onCreate stores the support fragment
 * manager. Subclasses call initFragment once their layout containing the pager is set, and it
 * chooses the page classes by SIM state. The class passes itself to the pager adapter as the
 * FragmentCreator.
 */
package com.dalbemex.danke.reminder.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.fragment.AbstractViewFragmentPagerAdapter;
import com.dalbemex.danke.reminder.fragment.AttendeeFragmentPagerAdapter;

public abstract class BaseAttendeeActivity extends AbstractActivity implements AbstractViewFragmentPagerAdapter.FragmentCreator{
	
	/**
	 * Two pages, friends then contacts, shown when a ready SIM is present.
	 */
	private final static Class<?>[] INTENTCLASS = new Class<?>[] { 
		AttendeeFriendFragment.class,
		AttendeeContactsFragment.class };
	
	/**
	 * Friends page only, used whenever isCanUseSim returns false.
	 */
	private final static Class<?>[] INTENTCLASS_NO_SIM = new Class<?>[] {
		AttendeeFriendFragment.class };
	
	protected FragmentManager fragmentManager;
	protected AttendeeFragmentPagerAdapter mTabsAdapter;
	protected ViewPager mViewPager;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();
    }

	protected void initFragment() {
		// findViewById returns null if the current layout lacks this pager, and the next lines
		// would then throw; call initFragment only after setContentView.
		mViewPager = (ViewPager) findViewById(R.id.select_edit_viewpager);
        mTabsAdapter = new AttendeeFragmentPagerAdapter(this, mViewPager, this);
        mViewPager.setAdapter(mTabsAdapter);
        
        // the contacts page is only offered with a ready SIM card
        if( isCanUseSim()) {
	        mTabsAdapter.setFragmentData(INTENTCLASS);
        } else {
        	mTabsAdapter.setFragmentData(INTENTCLASS_NO_SIM);
        }
	}
	
	/**
	 * Returns true only for SIM_STATE_READY. Any other state, or any exception while querying the
	 * telephony service, yields false, which hides the contacts page.
	 */
	public boolean isCanUseSim() {
		boolean isSufficient = false;
		try {
			int simstate = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimState();
			if(TelephonyManager.SIM_STATE_READY == simstate) {
				isSufficient =  true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isSufficient;
	}
}
