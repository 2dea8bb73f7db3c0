/*
 * Shows a five-image guide in a ViewPager with a row of dot indicators, one dot per image. Each
 * page is keyed by its boxed drawable id: instantiateItem tags the page view with that object and
 * returns it, isViewFromObject compares tag and key by identity, and destroyItem finds the view by
 * that tag. A page-change listener moves the highlighted dot. The last page adds a button that
 * opens VersionUpdateActivity, finishes this screen and records guide series 2.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.util.ActivityUtil;
import com.dalbemex.danke.reminder.util.Setting;

public class WelcomeActivity extends Activity {
	/**
	 * The array order is the page order, and its length sets both the page count and the number of
	 * dots.
	 */
	private static final int[] imgArrays = { R.drawable.main_helpguide_new_1,
			R.drawable.main_helpguide_new_2, R.drawable.main_helpguide_new_3,
			R.drawable.main_helpguide_new_4, R.drawable.main_helpguide_new_5 };
	private ViewPager pager;
	private ImageView[] pointViews;
	private Context mContext;

	// 当前显示的图片索引，从0索引
	private int currentImgIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		ActivityUtil.getInstance(this);

		mContext = this;

		final LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());

		LinearLayout pointLayout = (LinearLayout) findViewById(R.id.layout_point);

		// One indicator view is inflated from item_point for each image and added to the dot row
		// in page order.
		pointViews = new ImageView[imgArrays.length];
		for (int i = 0; i < imgArrays.length; i++) {
			ImageView imgView = (ImageView) inflater.inflate(R.layout.item_point, null);
			pointViews[i] = imgView;
			pointLayout.addView(imgView);
		}

		// The first dot is highlighted because the pager starts on page 0.
		if (imgArrays.length > 0) {
			pointViews[0].setImageResource(R.drawable.orange_round);
		}

		pager = (ViewPager) findViewById(R.id.view_pager);
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return imgArrays.length;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// This is a reference comparison. It holds because the same boxed Integer is used
				// both as the view's tag and as the returned key.
				return arg0.getTag() == arg1;
			}

			@Override
			public Object instantiateItem(ViewGroup container,
					int position) {

				// The id is boxed once here so that the tag and the returned key are the same
				// object.
				Integer img = imgArrays[position];

				if (position == imgArrays.length - 1) {// 最后页，加入进入版本更新界面的选项
					RelativeLayout lastPage = (RelativeLayout) inflater.inflate(
							R.layout.fragment_last_welcome, null);
					lastPage.setTag(img);

					ImageView imgView = (ImageView) inflater.inflate(
							R.layout.fragment_welcome, null);
					imgView.setImageResource(img);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);

					// The image is inserted at index 0, filling the page, so the layout's own
					// children, including the button, draw over it.
					lastPage.addView(imgView, 0, params);

					View exit = lastPage
							.findViewById(R.id.welcomeInCampusBtn);
					exit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Disabling the button at once keeps repeated taps from starting the
							// next screen more than once before finish takes effect.
							v.setClickable(false);
							v.setEnabled(false);
							Intent intent = new Intent(mContext,VersionUpdateActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
							finish();
							Setting.setGuideSeries(mContext, 2);
						}
					});
					container.addView(lastPage);

				} else {
					ImageView imgView = (ImageView) inflater.inflate(
							R.layout.fragment_welcome, null);
					imgView.setImageResource(img);
					imgView.setTag(img);
					container.addView(imgView);
				}
				return img;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Removes the page view tagged with this page's object.
				View view = container.findViewWithTag(object);
				if (view != null) {
					container.removeView(view);
				}
			}
		};
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int index) {
				// Example: swiping from page 0 to page 1 resets dot 0 to white, stores 1 as the
				// current index and turns dot 1 orange.
				pointViews[currentImgIndex]
						.setImageResource(R.drawable.white_round);
				currentImgIndex = index;
				pointViews[currentImgIndex]
						.setImageResource(R.drawable.orange_round);

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 屏蔽所有按键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}

}
