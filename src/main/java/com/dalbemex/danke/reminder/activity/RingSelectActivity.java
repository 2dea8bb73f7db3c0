/*
 * Lets the user pick a reminder ringtone from a system page and, when external storage is mounted,
 * a custom page in a ViewPager. The starting ring comes from the "tempRing" intent extra or the
 * stored setting. It decides the first page shown and is handed to the fragments, which the pager
 * adapter builds through createFragment. The fragments call onItemClick to preview a ring at the
 * passed volume and onRingChecked to make it the selection. Every exit through finshAnimation
 * returns the selected ring as the "tempRing" extra with RESULT_OK.
 */
package com.dalbemex.danke.reminder.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.fragment.AbstractViewFragmentPagerAdapter;
import com.dalbemex.danke.reminder.fragment.RingFragmentPagerAdapter;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.util.RingsVibrating;
import com.dalbemex.danke.reminder.util.Setting;

public class RingSelectActivity extends FragmentActivity implements View.OnClickListener,
        AbstractViewFragmentPagerAdapter.FragmentCreator {

    /**
     * Array order sets the page index used throughout: 0 is the system page and 1 the custom page.
     */
    private final static Class<?>[] INTENTCLASS = new Class<?>[]{
            SystemRingFragment.class, CustomRingFragment.class};
    private final static Class<?>[] INTENTCLASS_NO_SDCARD = new Class<?>[]{
            SystemRingFragment.class};
    private TextView txt_top_title;
    private ImageView head_back;
    private View ring_system_relative;
    private View ring_custom_relative;
    private TextView ring_system_view;
    private TextView ring_custom_view;
    private Intent intent;
    private int screen_width;
    protected ViewPager mViewPager;
    protected RingFragmentPagerAdapter mTabsAdapter;
    protected FragmentManager fragmentManager;
    private CustomRingFragment customRingFragment;
    private SystemRingFragment systemRingFragment;
    /**
     * Starts as the incoming ring; onItemClick replaces it, and fragments created afterwards
     * receive the new value.
     */
    private RemindRing currentRing = null;//进来的铃声
    /**
     * The ring returned to the caller; only onRingChecked changes it after initParam.
     */
    private RemindRing selectedRing = null;//打勾的铃声
    /**
     * Preview volume from the "ringVolum" extra, 0 when the extra or the intent is absent.
     */
    private int currentVolume = 0;
    private ImageView system_selected;
    private ImageView custom_selected;
    float downX = 0;
    float downY = 0;
    int touchSlop = 0;
    float slideDownX = 0;
    float slideDownY = 0;

    private Context mContext;
    private RingsVibrating ringPlayer;//播放铃声
    private ImageView select_ring_system;
    private ImageView select_ring_custom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored: they hold this activity's ring and callbacks, so the pager
        // creates them again through createFragment.
        super.onCreate(null);
        setContentView(R.layout.activity_ring_select);
        mContext = this;
        initParam();
        initView();
        initData();
    }

    private void initParam() {
        intent = this.getIntent();
        screen_width = Setting.getScreenWidth(mContext);
        fragmentManager = this.getSupportFragmentManager();
        ringPlayer = new RingsVibrating(mContext);
        if (intent != null) {
            // The intent extra takes priority; the stored ring is the fallback, and both fields
            // start equal.
            if ((RemindRing) intent.getParcelableExtra("tempRing") != null) {
                currentRing = (RemindRing) intent.getParcelableExtra("tempRing");
            } else {
                currentRing = Setting.getRemindRing(mContext);
            }
            currentVolume = intent.getIntExtra("ringVolum", 0);
        } else {
            currentRing = Setting.getRemindRing(mContext);
        }
        selectedRing = currentRing;
    }

    private void initView() {
        txt_top_title = (TextView) findViewById(R.id.txt_top_title);
        head_back = (ImageView) findViewById(R.id.head_back);
        ring_system_relative = (View) findViewById(R.id.ring_system_relative);
        ring_custom_relative = (View) findViewById(R.id.ring_custom_relative);
        ring_system_view = (TextView) findViewById(R.id.ring_system_view);
        ring_custom_view = (TextView) findViewById(R.id.ring_custom_view);
        select_ring_system = (ImageView) findViewById(R.id.select_ring_system);
        select_ring_custom = (ImageView) findViewById(R.id.select_ring_custom);
        custom_selected = (ImageView) findViewById(R.id.custom_selected);
        system_selected = (ImageView) findViewById(R.id.system_selected);
        head_back.setOnClickListener(this);
        ring_system_relative.setOnClickListener(this);
        ring_custom_relative.setOnClickListener(this);
    }

    private void initFragment() {
        mViewPager = (ViewPager) findViewById(R.id.frame_content);
        mTabsAdapter = new RingFragmentPagerAdapter(this, mViewPager, this);
        // Only MEDIA_MOUNTED counts as available, so without it the adapter gets just the system
        // page.
        if (isSDcardMounted()) {
            mTabsAdapter.setFragmentData(INTENTCLASS);
        }else{
            mTabsAdapter.setFragmentData(INTENTCLASS_NO_SDCARD);
        }
        mViewPager.setAdapter(mTabsAdapter);
        // Keeps the tab highlight in step when the user swipes between pages.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                selectView(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void initData() {
        initFragment();
        head_back.setImageResource(R.drawable.icon_back);
        txt_top_title.setText(getString(R.string.select_ringtone));
        // System and app-resource rings open on page 0 with the system check mark; any other type
        // opens on page 1 with the custom check mark.
        if (selectedRing.type == RemindRing.RingType.AppResource || selectedRing.type == RemindRing.RingType.System) {
            selectView(0);
            mViewPager.scrollTo(0, 0);
            mViewPager.setCurrentItem(0);
            system_selected.setVisibility(View.VISIBLE);
            custom_selected.setVisibility(View.INVISIBLE);
        } else {
            selectView(1);
            mViewPager.scrollTo(screen_width, 0);
            mViewPager.setCurrentItem(1);
            system_selected.setVisibility(View.INVISIBLE);
            custom_selected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any state other than MEDIA_MOUNTED, including a read-only mount, gives false.
     */
    private boolean isSDcardMounted(){
        boolean isSdcardEnable = false;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            isSdcardEnable = true;
        } else {
            isSdcardEnable = false;
        }
        return isSdcardEnable;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Common exit path: sets the result before finishing so the caller always receives
     * selectedRing, then plays the shrink transition.
     */
    private void finshAnimation() {
        Intent mIntent = new Intent();
        mIntent.putExtra("tempRing", selectedRing);
        setResult(RESULT_OK, mIntent);
        finish();
        overridePendingTransition(R.anim.shrink_in, R.anim.shrink_out);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records where each gesture starts on ACTION_DOWN; the event is then dispatched normally
        // in every case.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        finshAnimation();
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        // Releasing the back key is consumed here and leaves through finshAnimation; other keys
        // and actions go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finshAnimation();
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finshAnimation();
                break;
            case R.id.ring_system_relative:
                // Only switches when the other page is showing, so a tap on the active tab does
                // nothing.
                if (mViewPager.getCurrentItem() == 1) {
                    selectView(0);
                    mViewPager.scrollTo(0, 0);
                    mViewPager.setCurrentItem(0);
                }
                break;
            case R.id.ring_custom_relative:
                // Also requires a second page, which exists only when external storage was
                // mounted.
                if (mViewPager.getCurrentItem() == 0 && mViewPager.getAdapter().getCount() > 1) {
                    selectView(1);
                    mViewPager.scrollTo(screen_width, 0);
                    mViewPager.setCurrentItem(1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops any preview still playing when the screen is destroyed.
        if (ringPlayer != null) {
            ringPlayer.stopRing();
        }
        super.onDestroy();
    }

    /**
     * Called by the pager adapter with a class name from the page array. It keeps a reference to
     * each fragment so onRingChecked can refresh them, passes the current ring, and returns null
     * for any unknown name.
     */
    @Override
    public Fragment createFragment(String className) {
        Fragment ret = null;
        if (className.equals(SystemRingFragment.class.getName())) {
            systemRingFragment = new SystemRingFragment(this, currentRing);
            ret = systemRingFragment;
        } else if (className.equals(CustomRingFragment.class.getName())) {
            customRingFragment = new CustomRingFragment(this, currentRing);
            ret = customRingFragment;
        }
        return ret;
    }

    @SuppressWarnings("deprecation")
    private void selectView(int position) {
        // Highlights the chosen tab in red with the filled circle and turns the other to black
        // with the empty circle; positions other than 0 and 1 change nothing.
        if (position == 0) {
            ring_system_view.setTextColor(mContext.getResources().getColor(
                    R.color.app_red));
            ring_custom_view.setTextColor(mContext.getResources().getColor(
                    R.color.app_black));
            ring_custom_relative.setBackgroundResource(0);
            select_ring_system.setBackgroundResource(R.drawable.circle_on);
            select_ring_custom.setBackgroundResource(R.drawable.circle_off);
        } else if (position == 1) {
            ring_custom_view.setTextColor(mContext.getResources().getColor(
                    R.color.app_red));
            ring_system_view.setTextColor(mContext.getResources().getColor(
                    R.color.app_black));
            ring_system_relative.setBackgroundResource(0);
            select_ring_system.setBackgroundResource(R.drawable.circle_off);
            select_ring_custom.setBackgroundResource(R.drawable.circle_on);
        }
    }

    // 点击item播放铃声
    public void onItemClick(RemindRing ring) {
        // A click only previews the ring; the returned selection stays unchanged until
        // onRingChecked.
        currentRing = ring;
        ringPlayer.prePlay(this, ring, currentVolume);
    }

    // 设置铃声回调接口
    public void onRingChecked(RemindRing ring, boolean isSystem) {
        // The checked ring is marked in its own page, the other page's mark is cleared, the check
        // mark follows the ring type and the preview stops.
        selectedRing = ring;

        if (isSystem) {
            systemRingFragment.refreshAdapter(selectedRing);
            // the custom page does not exist when no SD card is mounted
            if (customRingFragment != null) {
                customRingFragment.clearSelectRing();
            }
        } else {
            customRingFragment.refreshAdapter(selectedRing);
            systemRingFragment.clearSelectRing();
        }
        if (ring.type != RemindRing.RingType.System && ring.type != RemindRing.RingType.AppResource) {
            custom_selected.setVisibility(View.VISIBLE);
            system_selected.setVisibility(View.INVISIBLE);
        } else {
            custom_selected.setVisibility(View.INVISIBLE);
            system_selected.setVisibility(View.VISIBLE);
        }
        if (ringPlayer != null) {
            ringPlayer.stopRing();
        }
    }
}
