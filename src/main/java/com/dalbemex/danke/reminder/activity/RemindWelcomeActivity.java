/*
 * Shows the splash screen, optionally with the current holiday's welcome image, and then routes
 * the user to the next screen. onCreate sizes the text icon, applies the holiday background and
 * calls initData, which starts a worker thread that stores screen metrics, starts DalbemexService
 * and waits. If a drawable named "market" exists, the thread messages showMarketHander after the
 * configured delay, and showMarketPicture slides that image out before calling
 * closeCurrentActivity. Otherwise the thread calls closeCurrentActivity directly once at least 500
 * ms have passed. closeCurrentActivity compares version codes and the guide-series setting to pick
 * the next activity, then finishes this one.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.UserInfo;
import com.dalbemex.danke.reminder.service.DalbemexService;
import com.dalbemex.danke.reminder.util.ActivityUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

import java.io.File;

/**
 * 欢迎页面
 */

public class RemindWelcomeActivity extends Activity {

    private Context mContext;
    /**
     * Root splash view; it takes the holiday background and slides in from the right when a market
     * image is shown.
     */
    private View welcomView;
    private View marketView;
    private ImageView textIcon;
    /**
     * Filled in onCreate and read later on the worker thread by countScreenSize.
     */
    private DisplayMetrics dm;
    private Thread loadThread;

    /**
     * Receives the market drawable's resource id from the worker thread in msg.what, so
     * showMarketPicture and its animations start from the handler; non-positive ids are ignored.
     */
    private Handler showMarketHander = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            int marketId = msg.what;
            if (marketId > 0) {
                showMarketPicture(marketId);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.welcom);
        welcomView = findViewById(R.id.welcom);
        marketView = findViewById(R.id.lv_market);
        textIcon = (ImageView) findViewById(R.id.im_text);

        FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Places the text icon 16% of the screen height below the top, e.g. 1920 px high gives
        // (int) 307.2 = 307 px.
        mLayoutParams.topMargin = (int) (dm.heightPixels * 0.16);
        textIcon.setLayoutParams(mLayoutParams);
        HolidayService service = new HolidayService(this);
        Holiday holiday = service.getHolidayByNow();
        // Only an existing, non-empty image file replaces the default background; the text icon is
        // hidden because the holiday image takes its place.
        if (holiday != null  && StringUtil.isNotNullOrEmpty(holiday.welcomeImagePath)) {
            try {
                File file = new File(holiday.welcomeImagePath);
                if (file.exists() && file.length() > 0) {
                    Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                    ViewUtil.setViewBackground(welcomView, drawable);
                    textIcon.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        initData();
    }

    /**
     * Returns false only when a version was stored before (non-zero) and the installed versionCode
     * is higher, e.g. stored 12 and installed 13. The installed code is stored on every call, so a
     * second call would return true. Any lookup failure returns true.
     */
    private boolean isGoToMain() {
        boolean flg = true;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo;
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            int version = packageInfo.versionCode;
            int pversion = Setting.getCurrentVersion(mContext);
            if (pversion != 0) {
                if (version > pversion) {
                    flg = false;
                } else {
                    flg = true;
                }
            } else {
                flg = true;
            }
            Setting.setCurrentVersion(mContext, version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flg;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryUtil.onStartSession(this);
        FlurryUtil.onEvent(this, "StartApp", null);
    }

    @Override
    protected void onResume() {
        FlurryUtil.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        FlurryUtil.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run before showMarketPicture, which reads the stored screen width for its slide
     * distances.
     */
    private void countScreenSize() {
        Setting.setScreenSize(mContext, dm.widthPixels, dm.heightPixels);
        Setting.setStatusBarHeight(mContext,
                ViewUtil.getStatusBarHeight(mContext));
    }

    private void initData() {

        // getIdentifier returns 0 when no drawable named "market" is packaged, which hides the
        // market view and skips the market animation.
        final int marketId = getResources().getIdentifier("market", "drawable",
                mContext.getPackageName());

        if (marketId > 0) {
            marketView.setBackgroundResource(marketId);
            marketView.setVisibility(View.VISIBLE);
        } else {
            marketView.setVisibility(View.GONE);
        }

        loadThread = new Thread() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    countScreenSize();
                    // Measures how long storing the metrics took, so the no-market path can pad
                    // the splash to a minimum time.
                    long useTime = System.currentTimeMillis() - start;
                    Intent service_intent = new Intent(
                            RemindWelcomeActivity.this, DalbemexService.class);
                    startService(service_intent);
                    if (marketId > 0) {
                        int stoptime = mContext.getResources().getInteger(
                                R.integer.startup_image);
                        // Waits for the startup_image integer resource, treated as milliseconds,
                        // before handing the market id to the UI thread.
                        sleep(stoptime);
                        showMarketHander.sendEmptyMessage(marketId);

                    } else {
                        // Keeps the splash visible for at least 500 ms in total, e.g. 120 ms of
                        // work leads to a 380 ms sleep.
                        if (useTime < 500) {
                            sleep(500 - useTime);
                        }
                        closeCurrentActivity();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        };
        loadThread.start();
    }

    /**
     * Slides the market view left off screen while the welcome view enters from the right, both
     * over 500 ms and by the stored screen width. The welcome view becomes visible when its
     * animation starts. When it ends, the market view is hidden and routing begins.
     */
    private void showMarketPicture(int marketId) {
        marketView.setBackgroundResource(marketId);
        TranslateAnimation animation_win_left = new TranslateAnimation(0, -Setting.getScreenWidth(mContext), 0, 0);
        TranslateAnimation animation_win_right = new TranslateAnimation(Setting.getScreenWidth(mContext), 0, 0, 0);
        animation_win_left.setDuration(500);
        animation_win_right.setDuration(500);
        animation_win_right.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                welcomView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                marketView.setVisibility(View.GONE);
                closeCurrentActivity();
            }
        });
        marketView.startAnimation(animation_win_left);
        welcomView.startAnimation(animation_win_right);
    }

    /**
     * Routes by version check, then by guide series: 1 opens WelcomeActivity after clearing the
     * entered-new-user flag, 2 opens VersionUpdateActivity without update, 3 opens
     * UserInitActivity, and 4 opens NewUserActivity or the main screen depending on the
     * entered-new-user flag. Any other value opens the main screen, and a version upgrade opens
     * VersionUpdateActivity with isUpdate true. Every path ends with the fade transition and
     * finish().
     */
    public void closeCurrentActivity() {
        if (isGoToMain()) {
            if (Setting.getGuideSeries(mContext) == 1) {
                Setting.setEnteredNewUser(mContext, false);
                Intent intent = new Intent(mContext,
                        WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Goes through the private helper, which also finishes this activity and skips its
                // expand animation because isAnim is false.
                startActivity(mContext, intent, null, false);
            } else if (Setting.getGuideSeries(mContext) == 2) {
                Intent intent = new Intent(mContext, VersionUpdateActivity.class);
                intent.putExtra("isUpdate", false);
                startActivity(intent);
            } else if (Setting.getGuideSeries(mContext) == 3) {
                Intent intent = new Intent(mContext, UserInitActivity.class);
                intent.putExtra("isOldUser", Setting.getIsOlder(mContext));
                startActivity(intent);
            } else if (Setting.getGuideSeries(mContext) == 4) {
                if (Setting.getEnteredNewUser(mContext)) {
                    Intent intent = new Intent(mContext, NewUserActivity.class);
                    UserInfo info = Setting.getUserInfo(mContext);
                    intent.putExtra("isFirstUser", info.isFirstUser);
                    intent.putExtra("isNetFromWrongToOk", info.isNetFromWrongToOk);
                    intent.putExtra("isNotLine", info.isNotLine);
                    startActivity(intent);
                } else {
                    ActivityUtil.getInstance(this).startMainActivity(this, null);
                }
            } else {
                ActivityUtil.getInstance(this).startMainActivity(this, null);
            }
        } else {
            Intent intent = new Intent(mContext, VersionUpdateActivity.class);
            intent.putExtra("isUpdate", true);
            startActivity(intent);
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Merges optional extras into the intent. An Activity context starts the target and finishes
     * itself, with the expand animation only when isAnim is true. Any other context needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    private void startActivity(Context mContext, Intent intent, Bundle bundle,
                               boolean isAnim) {
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (mContext instanceof Activity) {
            mContext.startActivity(intent);
            ((Activity) mContext).finish();
            if (isAnim) {
                ((Activity) mContext).overridePendingTransition(R.anim.expand_in, R.anim.expand_out);
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
