/*
 * Shows a guide overlay that frames one rectangle of the caller's screen. start packs the
 * rectangle (width, height, left, top), an image resource and a placement flag into an intent, and
 * launches this activity unless the static isShown flag says a guide is already up. onCreate sizes
 * four border views from those extras and puts the image in either the top or the center image
 * view. A tap anywhere on the root layout finishes the guide, clears the flag and forwards the
 * click to the static onItemClick listener if one is set. onDestroy clears that listener, and
 * clears the flag too unless a tap already did.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalbemex.danke.reminder.R;

public class GuideActivity extends Activity {

    /**
     * Static, so the flag and listener are shared by every instance; the flag is cleared on tap
     * or in onDestroy, the listener in onDestroy.
     */
    private static View.OnClickListener onItemClick;
    private static boolean isShown = false;
    /**
     * Per instance: it records whether this guide was closed by the tap handler, so onDestroy
     * knows the flag is no longer its to clear.
     */
    private boolean closedByTap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide);
        Intent intent = getIntent();
        // Missing extras fall back to 0, which gives zero-sized borders and image resource 0.
        int width = intent.getIntExtra("content_width", 0);
        int height = intent.getIntExtra("content_height", 0);
        int top = intent.getIntExtra("content_top", 0);
        int left = intent.getIntExtra("content_left", 0);
        int resid = intent.getIntExtra("content_resid", 0);
        boolean istop = intent.getBooleanExtra("content_istop", true);
        View topborder = findViewById(R.id.topborder);
        RelativeLayout.LayoutParams topborderPrarms = (RelativeLayout.LayoutParams) topborder
                .getLayoutParams();
        // top sets the top border's height, left the left border's width, height the center
        // border's height and width the right border's width.
        topborderPrarms.height = top;
        topborder.setLayoutParams(topborderPrarms);
        View leftborder = findViewById(R.id.leftborder);
        RelativeLayout.LayoutParams leftborderPrarms = (RelativeLayout.LayoutParams) leftborder
                .getLayoutParams();
        leftborderPrarms.width = left;
        leftborder.setLayoutParams(leftborderPrarms);
        View centerborder = findViewById(R.id.centerborder);
        RelativeLayout.LayoutParams centerborderPrarms = (RelativeLayout.LayoutParams) centerborder
                .getLayoutParams();
        centerborderPrarms.height = height;
        centerborder.setLayoutParams(centerborderPrarms);
        View rightborder = findViewById(R.id.rightborder);
        RelativeLayout.LayoutParams rightborderPrarms = (RelativeLayout.LayoutParams) rightborder
                .getLayoutParams();
        rightborderPrarms.width = width;
        rightborder.setLayoutParams(rightborderPrarms);
        // istop defaults to true, so the image goes to the top view unless the caller passes
        // false.
        if (istop) {
            ImageView topimg = (ImageView) findViewById(R.id.topimg);
            topimg.setImageResource(resid);
        } else {
            ImageView centerimg = (ImageView) findViewById(R.id.centerimg);
            centerimg.setImageResource(resid);
        }
        RelativeLayout relative = (RelativeLayout) findViewById(R.id.rela);
        relative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                finish();
                // Clear the flag here, so a new guide can start before onDestroy runs; onDestroy
                // then leaves it alone, since a newer guide may own it.
                GuideActivity.isShown = false;
                closedByTap = true;
                if (onItemClick != null) {
                    onItemClick.onClick(clickedView);
                }
            }
        });
        // The result is set as soon as the guide is created, so a caller using a request code gets
        // RESULT_OK however the guide closes.
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        onItemClick = null;
        if (!closedByTap) {
            isShown = false;
        }
        super.onDestroy();
    }

    /**
     * -1 means no request code, and the second overload then uses plain startActivity.
     */
    public static void start(Activity activity, int width, int height, int left, int top,
            int resource, boolean istop) {
        start(activity, -1, width, height, left, top, resource, istop);
    }

    public static void start(Activity activity, int requestCode, int width, int height, int left,
            int top, int resid, boolean istop) {
        // A call made while a guide is flagged as shown is dropped with no result or callback.
        if (isShown) {
            return;
        }
        // The flag is set before launching, so a second call made before this activity is even
        // created is also rejected.
        isShown = true;
        Intent intent = new Intent(activity, GuideActivity.class);
        intent.putExtra("content_width", width);
        intent.putExtra("content_height", height);
        intent.putExtra("content_left", left);
        intent.putExtra("content_top", top);
        intent.putExtra("content_resid", resid);
        intent.putExtra("content_istop", istop);
        if (requestCode != -1) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }

    }
}
