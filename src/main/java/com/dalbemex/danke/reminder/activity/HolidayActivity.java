/*
 * Hosts a HolidayTaskListView behind a menu image and a layout_home view, and routes back presses
 * through three states. If layout_home is showing, the picture detail is hidden. Otherwise, if the
 * list's edit id is not -1, edit mode is left. Otherwise the screen finishes with the reverse
 * animation. A taskId extra on the launching intent, and later broadcasts with the
 * OPEN_CLICKED_TASK_HOLIDAY action, open a quick edit for that task. The static created flag, read
 * through isCreated, is set in onCreate and cleared in onDestroy, which is also where the receiver
 * is registered and unregistered.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.ui.list.HolidayTaskListView;

public class HolidayActivity extends Activity {

    private ImageView img_menuImg;

    private LinearLayout layout_home;

    private HolidayTaskListView listview;

    private static boolean created;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.holiday_list_view);

        listview = (HolidayTaskListView) findViewById(R.id.listview);
        img_menuImg = (ImageView) findViewById(R.id.img_menuImg);
        layout_home = (LinearLayout) findViewById(R.id.layout_home);
        img_menuImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The image click tests isShown, which also needs every parent to be visible,
                // while the back key tests only this view's own visibility.
                if (layout_home.isShown()) {
                    listview.hidenPicDetail();
                } else {
                    if (!layout_home.isShown() && listview.getEditId() != -1) {
                        setEditState();
                    } else {
                        finshActivity();
                    }
                }
            }
        });
        listview.initList();
        if (getIntent() != null) {
            // -1 stands for no task, so no quick edit is opened.
            long taskId = getIntent().getLongExtra("taskId", -1);
            if (taskId != -1) {
                listview.openQuickEdit(taskId, true);
            }
        }
        created = true;
        registerReceiver(openEditTaskReceiver, new IntentFilter(
                "com.dalbemex.danke.reminder.OPEN_CLICKED_TASK_HOLIDAY"));
        super.onCreate(savedInstanceState);
    }

    private void finshActivity() {
        finish();
        overridePendingTransition(R.anim.anim_reverse_start, R.anim.anim_reverse_end);
    }

    @Override
    protected void onDestroy() {
        created = false;
        // Detaches the adapter before the receiver is removed and the activity is torn down.
        listview.setAdapter(null);
        unregisterReceiver(openEditTaskReceiver);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // Only back key-up is handled, and it is consumed by returning true, so super never sees
        // it and the default back handling does not run. Every other event, back key-down
        // included, goes to super.
        boolean res = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP) {
            if (layout_home.getVisibility() == View.VISIBLE) {
                listview.hidenPicDetail();
            } else if (listview.getEditId() != -1) {
                setEditState();
            } else {
                finshActivity();
            }
        } else {
            res = super.dispatchKeyEvent(event);
        }

        return res;
    }

    /**
     * Edit id -1 means no row is in edit mode; the list is then refreshed to show that.
     */
    private void setEditState() {
        listview.setEditId(-1);
        listview.refresh(false, false);
    }

    private BroadcastReceiver openEditTaskReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalbemex.danke.reminder.OPEN_CLICKED_TASK_HOLIDAY")) {
                // A broadcast without a taskId passes -1 to openQuickEdit.
                listview.openQuickEdit(intent.getLongExtra("taskId", -1), true);
            }
        }
    };

    public static boolean isCreated() {
        return created;
    }
}
