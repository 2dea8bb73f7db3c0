/*
 * Shows holidays from HolidayTaskService in a list backed by a HolidayTaskAdapter, keeping a map
 * from each holiday id to its row index for scrolling. initList loads the data and creates the
 * adapter, which the click, refresh and quick-edit setters then use. Tapping a row passes it to
 * ReminderManager, toggles it as the quick-edit row and scrolls to it through a delayed handler
 * message. refresh only redraws, and the head, bottom and swipe copies are all null.
 */
package com.dalbemex.danke.reminder.ui.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.dalbemex.danke.reminder.adapter.HolidayTaskAdapter;
import com.dalbemex.danke.reminder.adapter.TasksListViewHolder;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.HolidayTaskService;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HolidayTaskListView extends AbstractTaskListView {
    /**
     * Holiday id to row index in holidayList, rebuilt by fetchCurosr.
     */
    private final Map<Long, Integer> currentTaskPosition;
    private HolidayTaskAdapter currentTaskAdapter;
    private List<HolidayTask> holidayList;

    private HolidayTaskService mHolidayTaskService;

    private Context mContext;

    public HolidayTaskListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;

        mHolidayTaskService = new HolidayTaskService(context);

        currentTaskPosition = new HashMap<Long, Integer>();
        // Starts as an empty list so holidayList holds a list even before the first fetch.
        holidayList = new ArrayList<HolidayTask>();
    }

    public HolidayTaskListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HolidayTaskListView(Context context) {
        this(context, null);
    }

    private OnClickListener taskItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            long eid = (Long) v.getTag();

            openTaskById(eid);
        }
    };

    // Scrolls the list to the position carried in arg1
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    smoothScrollToPosition(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Unlike the birthday list there is no edit-mode branch: every tap goes to ReminderManager and
     * toggles the quick-edit id, where tapping the open row sets -1 to close it.
     */
    private void openTaskById(long eid) {
        int position = getTaskPosition(eid);
        ReminderManager.updateToOld(mContext, eid);
        currentTaskAdapter.setClickedId(eid);
        if (eid == currentTaskAdapter.getQuickEditId()) {
            currentTaskAdapter.setQuickEditId(-1);
        } else {
            currentTaskAdapter.setQuickEditId(eid);
        }

        currentTaskAdapter.notifyDataSetChanged();

        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = position;
        handler.sendMessageDelayed(msg, OPEN_TASK_SMOOTH);
    }

    boolean isRef = false;

    public void initList() {

        fetchCurosr();

        currentTaskAdapter = new HolidayTaskAdapter(mContext,
                taskItemClickListener);
        currentTaskAdapter.setListView(holidayList);
        setAdapter(currentTaskAdapter);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * With isRefush the adapter redraws and, unless id is -1, the list scrolls to that row after
     * OPEN_TASK_SMOOTH; ids not in the map scroll to row 0.
     */
    public void openQuickEdit(long id, boolean isRefush) {

        currentTaskAdapter.setQuickEditId(id);

        if (isRefush) {
            refresh(false, false);
            if (id != -1)
            {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = getTaskPosition(id);
                handler.sendMessageDelayed(msg, OPEN_TASK_SMOOTH);
            }

        }
    }

    public long getEditId() {
        return currentTaskAdapter != null ? currentTaskAdapter.getQuickEditId()
                : -1;
    }

    public void setEditId(long id) {
        currentTaskAdapter.setQuickEditId(id);
    }

    public void hidenPicDetail() {
        currentTaskAdapter.hidenPicDetail();
    }

    @Override
    public void fetchCurosr() {
        this.holidayList = mHolidayTaskService.returnAllHolidayTask();
        int index = 0;
        currentTaskPosition.clear();
        for (HolidayTask task : holidayList) {
            currentTaskPosition.put(Long.parseLong("" + task.id), index);
            index = index + 1;
        }
    }

    @Override
    public View copyViewForHead() {
        return null;
    }

    @Override
    public View copyViewForBottom() {
        return null;
    }

    @Override
    public void refresh(boolean reloadData, boolean forceRefresh) {
        currentTaskAdapter.notifyDataSetChanged();
    }

    @Override
    public int getTaskPosition(long taskId) {
        // Ids not in the map give row 0.
        return currentTaskPosition.containsKey(taskId) ? currentTaskPosition
                .get(taskId) : 0;
    }

    @Override
    public View copyViewForSwipeAnimationView(TasksListViewHolder viewHolder, View view, Task task, boolean isLastPosition) {

        return null;
    }

}
