/*
 * Hosts the friends screen: a three-page ViewPager (friend list, friend search, message invite)
 * under a row of three tabs. Tab clicks and page swipes both go through selectView, which
 * highlights the active tab. selectView shows the search page's soft keyboard on page 1 and hides
 * it on every other page. The screen closes with a fade on the back key, on the home image, or on
 * a rightward swipe on page 0.
 */
package com.dalbemex.danke.reminder.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.AbsFragmentPagerAdapter;
import com.dalbemex.danke.reminder.util.FlurryUtil;

public class UserFriendActivity extends FragmentActivity {
	private ViewPager pager;
	private TextView text_friend;
	private ImageView friend;
	private ImageView friend_search;
	private TextView text_search_fridend;
	private Context mContext;
	private MoreFragmentPagerAdapter pagerAdapter;
	View layout_friend;
	View layout_friend_search;
	private int displayWidth;
	private ImageView msg_invite_line;
	private TextView text_invite_msg_friend;
	private View layout_invite_msg_friend;
	private ImageView friend_msg_invite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_friend_bar);
		initParams();
		initUI();
		initData();
	}

	@Override
	protected void onPause() {
		FlurryUtil.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		FlurryUtil.onResume(this);
		super.onResume();
	}

	/**
	 * Runs first so that mContext is set before initUI, whose selectView(0) reads colours through
	 * it.
	 */
	private void initParams() {
		mContext = this;
		DisplayMetrics dm = new DisplayMetrics();
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		this.displayWidth = dm.widthPixels;
	}

	/**
	 * Touch origin and system slop, shared between the DOWN and MOVE events in dispatchTouchEvent.
	 */
	float downX = 0;
	float downY = 0;
	int touchSlop = 0;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Fetched on each event; the value is already scaled for screen density.
		touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = ev.getX();
			downY = ev.getY();
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			float x = ev.getX();
			float y = ev.getY();
			// xmove is signed, so only rightward movement counts: with a slop of 16, dx 20 and dy
			// -10 closes the screen on page 0, while dx -20 does not.
			float xmove = (float) (x - downX);
			float ymove = (float) (y - downY);
			// a horizontal swipe to the right on the first page closes the screen
			if (xmove >= touchSlop && Math.abs(ymove) <= touchSlop
					&& pager.getCurrentItem() == 0) {
				finshAnimation();
			}
		}
		default:
			break;
		}

		// Events are still dispatched even after finishing, so the pager and the fragments see the
		// whole gesture.
		return super.dispatchTouchEvent(ev);
	}

	private void finshAnimation() {
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * Acts on ACTION_UP only, so one press of back finishes once; the event still goes on to
	 * super.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
				&& KeyEvent.ACTION_UP == event.getAction()) {
			finshAnimation();
		}
		return super.dispatchKeyEvent(event);
	};

	private void initUI() {
		pager = (ViewPager) findViewById(R.id.more_pager);
		View img_more_go_home = findViewById(R.id.img_more_go_home);
		layout_friend = findViewById(R.id.layout_friend);
		msg_invite_line = (ImageView) findViewById(R.id.msg_invite_line);
		layout_friend_search = findViewById(R.id.layout_friend_search);
		text_friend = (TextView) findViewById(R.id.text_friend);
		text_search_fridend = (TextView) findViewById(R.id.text_search_fridend);
		text_invite_msg_friend = (TextView) findViewById(R.id.text_invite_msg_friend);
		layout_invite_msg_friend = findViewById(R.id.layout_invite_msg_friend);
		friend_msg_invite = (ImageView) findViewById(R.id.friend_msg_invite);

		friend_search = (ImageView) findViewById(R.id.friend_search);
		friend = (ImageView) findViewById(R.id.friend);
		// Runs before initData creates the adapter, so pagerAdapter is still null here and the
		// keyboard step in selectView is skipped.
		selectView(0);
		img_more_go_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the search page's keyboard before closing; the instanceof check turns this
				// into a no-op if position 1 holds another fragment type.
				if (pagerAdapter != null && pagerAdapter.getItem(1) != null
						&& pagerAdapter.getItem(1) instanceof MoreFriendsSearchFragment) {
					MoreFriendsSearchFragment fram = (MoreFriendsSearchFragment) pagerAdapter
							.getItem(1);
					fram.hideSoftInput();
				}
				finshAnimation();
			}
		});
		layout_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Highlights the tab at once; setCurrentItem then fires onPageSelected if the page
				// really changes, which runs selectView a second time with the same index.
				selectView(0);
				pager.setCurrentItem(0);

			}
		});

		layout_friend_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryUtil.onEvent(mContext, "PersonalInfo_ClickAddFriendBtn", null);
				selectView(1);
				pager.setCurrentItem(1);

			}
		});
		layout_invite_msg_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectView(2);
				pager.setCurrentItem(2);
			}
		});
		// Keeps the tab highlight and the keyboard state in sync when the user swipes between
		// pages instead of tapping a tab.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				selectView(index);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * The active tab gets the more_top_bar_text colour and the drawer_loginandshare icon, and the
	 * other tabs get home_normal and find_nor; an index outside 0 to 2 leaves all three
	 * unhighlighted.
	 */
	private void selectView(int index) {
		if (index == 0) {
			text_friend.setTextColor(this.mContext.getResources().getColor(
					R.color.more_top_bar_text));
			text_search_fridend.setTextColor(this.mContext.getResources()
					.getColor(R.color.home_normal));
			text_invite_msg_friend
					.setTextColor(this.mContext.getResources().getColor(
							R.color.home_normal));

			friend.setBackgroundResource(R.drawable.drawer_loginandshare);
			friend_search.setBackgroundResource(R.drawable.find_nor);
			friend_msg_invite.setBackgroundResource(R.drawable.find_nor);

			// Leaving the search page hides its keyboard.
			if (pagerAdapter != null && pagerAdapter.getItem(1) != null
					&& pagerAdapter.getItem(1) instanceof MoreFriendsSearchFragment) {
				MoreFriendsSearchFragment fram = (MoreFriendsSearchFragment) pagerAdapter
						.getItem(1);
				fram.hideSoftInput();
			}

		} else if (index == 1) {
			text_friend.setTextColor(this.mContext.getResources().getColor(
					R.color.home_normal));
			text_search_fridend.setTextColor(this.mContext.getResources()
					.getColor(R.color.more_top_bar_text));
			text_invite_msg_friend
					.setTextColor(this.mContext.getResources().getColor(
							R.color.home_normal));

			friend.setBackgroundResource(R.drawable.find_nor);
			friend_search.setBackgroundResource(R.drawable.drawer_loginandshare);
			friend_msg_invite.setBackgroundResource(R.drawable.find_nor);

			// Page 1 is the only page that opens the keyboard, for the search input.
			if (pagerAdapter != null && pagerAdapter.getItem(1) != null
					&& pagerAdapter.getItem(1) instanceof MoreFriendsSearchFragment) {
				MoreFriendsSearchFragment fram = (MoreFriendsSearchFragment) pagerAdapter
						.getItem(1);
				fram.showSoftInput();
			}

		} else if (index == 2) {
			text_friend.setTextColor(this.mContext.getResources().getColor(
					R.color.home_normal));
			text_search_fridend.setTextColor(this.mContext.getResources()
					.getColor(R.color.home_normal));
			text_invite_msg_friend
					.setTextColor(this.mContext.getResources().getColor(
							R.color.more_top_bar_text));

			friend.setBackgroundResource(R.drawable.find_nor);
			friend_search.setBackgroundResource(R.drawable.find_nor);

			friend_msg_invite
					.setBackgroundResource(R.drawable.drawer_loginandshare);
			if (pagerAdapter != null && pagerAdapter.getItem(1) != null
					&& pagerAdapter.getItem(1) instanceof MoreFriendsSearchFragment) {
				MoreFriendsSearchFragment fram = (MoreFriendsSearchFragment) pagerAdapter
						.getItem(1);
				fram.hideSoftInput();
			}
		} else {
			text_friend.setTextColor(this.mContext.getResources().getColor(
					R.color.home_normal));
			text_search_fridend.setTextColor(this.mContext.getResources()
					.getColor(R.color.home_normal));
			text_invite_msg_friend
					.setTextColor(this.mContext.getResources().getColor(
							R.color.home_normal));
			friend_search.setBackgroundResource(R.drawable.find_nor);
			friend.setBackgroundResource(R.drawable.find_nor);

			friend_msg_invite.setBackgroundResource(R.drawable.find_nor);
			if (pagerAdapter != null && pagerAdapter.getItem(1) != null
					&& pagerAdapter.getItem(1) instanceof MoreFriendsSearchFragment) {
				MoreFriendsSearchFragment fram = (MoreFriendsSearchFragment) pagerAdapter
						.getItem(1);
				fram.hideSoftInput();
			}
		}
	}

	private void initData() {

		// The page classes must stay in this order to match tab indices 0, 1 and 2 in selectView
		// and the position-1 lookups of MoreFriendsSearchFragment.
		pagerAdapter = new MoreFragmentPagerAdapter(this, pager);
		pagerAdapter
				.setFragmentData(new Class[] { MoreFriendsFragment.class,
						MoreFriendsSearchFragment.class,
						MsgInviteFriendFragment.class });
		pager.setAdapter(pagerAdapter);
	}

	/**
	 * Concrete subclass of AbsFragmentPagerAdapter that adds no behaviour of its own; as an inner
	 * class it holds a reference to this activity.
	 */
	class MoreFragmentPagerAdapter extends AbsFragmentPagerAdapter {

		public MoreFragmentPagerAdapter(FragmentActivity activity,
				ViewPager pager) {
			super(activity, pager);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops references after super.onDestroy; the listeners and selectView read these fields,
		// so none of them may run after this point.
		super.onDestroy();
		mContext = null;
		pagerAdapter = null;
		pager = null;
	}
}
