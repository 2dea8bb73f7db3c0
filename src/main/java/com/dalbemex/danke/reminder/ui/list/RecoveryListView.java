/*
 * Shows the tasks that TaskService.fetchTasksByRecovery returns in a list backed by
 * RecoveryAdapter, and lets a tap switch which row is in quick-edit mode. initList must run before
 * refresh, getEditId or setEditId, because those use the adapter that initList creates. A tap
 * stores the row id in the adapter's quickEditId and redraws without requerying. It then posts a
 * delayed message through handler that scrolls to the tapped position.
 */
package com.dalbemex.danke.reminder.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.dalbemex.danke.reminder.adapter.RecoveryAdapter;
import com.dalbemex.danke.reminder.common.db.TaskService;

public class RecoveryListView extends AbstractListView {

    private Context mContext;

    private TaskService mTaskService;

    private Cursor mCursor;

    private RecoveryAdapter mRecoveryAdapter;

    public RecoveryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mTaskService = new TaskService(context);
    }

    public RecoveryListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecoveryListView(Context context) {
        this(context, null);
    }

    @Override
    public void refresh(boolean needRequery) {

    }

    public void initList() {
        fetchCurosr();

        mRecoveryAdapter = new RecoveryAdapter(mContext, mCursor, mTaskService, this);
        setAdapter(mRecoveryAdapter);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the open row again closes it. For example, with quickEditId 7, tapping
                // id 7 sets it to -1, while tapping id 9 sets it to 9.
                mRecoveryAdapter.quickEditId = (id == mRecoveryAdapter.quickEditId) ? -1 : id;
                refresh(false, false);
                if (mRecoveryAdapter.quickEditId != -1) {
                    final int times = position;
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = times;
                    // The scroll is not done here. It runs 300 ms later through handler, after the
                    // redraw requested by refresh has been posted.
                    handler.sendMessageDelayed(msg, 300);
                }
            }
        });

    }

    // Scrolls to the item opened for quick edit
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    smoothScrollToPosition(msg.arg1);
                    break;
            }
        }
    };

    public long getEditId() {
        return mRecoveryAdapter.quickEditId;
    }

    public void setEditId(long id) {
        mRecoveryAdapter.quickEditId = id;
    }

    private void fetchCurosr() {
        mCursor = mTaskService.fetchTasksByRecovery(mContext);
    }

    /**
     * With needRequery true, the cursor is fetched again and swapped into the adapter through
     * changeCursor. With false, only the current rows are redrawn, which is enough after
     * quickEditId changes.
     */
    public void refresh(boolean needRequery, boolean isRecoveryAll) {
        if (needRequery) {
            fetchCurosr();
            mRecoveryAdapter.changeCursor(mCursor);
        } else {
            mRecoveryAdapter.notifyDataSetChanged();
        }
    }

}
