/*
 * Shows birthday tasks from TaskService in a list backed by a BirthdayTaskAdapter, and keeps a map
 * from each task id to its row index so ids can be turned into scroll positions. initList must run
 * first, since the click, refresh and quick-edit setters use the adapter it creates. fetchCurosr
 * fills the task list and the map, and refresh or refreshAdd pass the new list to the adapter.
 * Tapping a row either hands the click to the adapter's edit mode or toggles that row as the
 * quick-edit item and scrolls to it through a delayed handler message. It also builds a reusable
 * copy of a row for swipe animations and slides the list up when a temporary task is hidden.
 */
package com.dalbemex.danke.reminder.ui.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.BirthdayActivity;
import com.dalbemex.danke.reminder.adapter.BirthdayTaskAdapter;
import com.dalbemex.danke.reminder.adapter.TasksListViewHolder;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BirthdayTaskListView extends AbstractTaskListView {
    /**
     * Task id to zero-based row index in taskList, rebuilt on every reload so getTaskPosition
     * matches the adapter's rows.
     */
    private final Map<Long, Integer> currentTaskPosition;
    public BirthdayTaskAdapter currentTaskAdapter;
    private List<Task> taskList = new ArrayList<Task>();

    private TaskService mTaskService;

    private Context mContext;
    /**
     * Held weakly so the cached swipe-animation row can be reclaimed;
     * copyViewForSwipeAnimationView reuses it while it lives and inflates a new one once it is
     * cleared.
     */
    private WeakReference<View> mViewForSwipeAnimation;

    /**
     * Guards hidenTempTask: false while its slide-up animation runs, so calls made during that
     * time do nothing.
     */
    private boolean isAnimationEnd = true;

    public BirthdayTaskListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;

        mTaskService = new TaskService(context);

        currentTaskPosition = new HashMap<Long, Integer>();
    }

    public BirthdayTaskListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BirthdayTaskListView(Context context) {
        this(context, null);
    }

    /**
     * Loads the tasks from returnAllEmptyBirthdayTask, rebuilds the id-to-row map in list order
     * (for example ids 7 and 3 become rows 0 and 1) and hands the new list to the adapter, which
     * initList must already have created.
     */
    public void refreshAdd(){
        this.taskList = mTaskService.returnAllEmptyBirthdayTask();
        int index = 0;
        currentTaskPosition.clear();
        for (Task task : taskList) {
            // The id goes through a string so the key is always a Long whatever taskId's type is;
            // a repeated id keeps the later row.
            currentTaskPosition.put(Long.parseLong("" + task.taskId), index);
            index = index + 1;
        }
        this.currentTaskAdapter.setListView(this.taskList);
        this.currentTaskAdapter.notifyDataSetChanged();
    }

    private OnClickListener taskItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row's tag must be its task id as a Long; a missing tag or one of another type
            // throws here.
            long eid = (Long) v.getTag();

            openTaskById(eid);
        }
    };

    // Scrolls the list to the position carried in arg1
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only what 0 is handled; it is the scroll request posted by the open, reset and
                // quick-edit methods.
                case 0:
                    smoothScrollToPosition(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * In global edit mode the click goes to the adapter; otherwise the task is passed to
     * ReminderManager.updateToOld, toggled as the quick-edit row (tapping the open row sets -1 to
     * close it) and the list scrolls to it.
     */
    private void openTaskById(long eid) {
        // Ids not in the map resolve to row 0, so the scroll then goes to the top.
        int position = getTaskPosition(eid);
        // 判断是否为可编辑状态
        currentTaskAdapter.setClickedId(eid);
        if (Global.getInstance().isTaskEdit()) {
            currentTaskAdapter.clickOtherView(currentTaskAdapter.isClickEdit);
        } else {
            ReminderManager.updateToOld(mContext, eid);
            if (eid == currentTaskAdapter.getQuickEditId()) {
                currentTaskAdapter.setQuickEditId(-1);
            } else {
                currentTaskAdapter.setQuickEditId(eid);
            }

            currentTaskAdapter.notifyDataSetChanged();

            // Posting the scroll with a delay lets it run after the current message, once the
            // adapter change has been handled.
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = position;
            handler.sendMessageDelayed(msg, 100);

        }
    }

    boolean isRef = false;

    /**
     * Loads the data before creating the adapter so it starts with a filled list.
     */
    public void initList() {

        fetchCurosr();

        currentTaskAdapter = new BirthdayTaskAdapter(mContext, taskItemClickListener);
        currentTaskAdapter.setListView(taskList);
        setAdapter(currentTaskAdapter);

        // Returning false leaves long clicks on the list itself unconsumed.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * Scrolls back to the open quick-edit row, if one is set (-1 means none), after the
     * OPEN_TASK_SMOOTH delay.
     */
    public void resetPosition() {
        if (currentTaskAdapter != null && currentTaskAdapter.getQuickEditId() != -1) {
            int position = getTaskPosition(currentTaskAdapter.getQuickEditId());
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = position;
            handler.sendMessageDelayed(msg, OPEN_TASK_SMOOTH);
        }
    }

    /**
     * Sets the quick-edit id directly, without the edit-mode check of openTaskById; with isRefush
     * it redraws without reloading and, unless id is -1, scrolls to that row.
     */
    public void openItemWithOutEdit(long id, boolean isRefush) {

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

    /**
     * Returns -1 before initList has created the adapter, the same value used for no open row.
     */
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
        this.taskList = mTaskService.returnAllBirthdayTask();
        int index = 0;
        currentTaskPosition.clear();
        for (Task task : taskList) {
            currentTaskPosition.put(Long.parseLong("" + task.taskId), index);
            index = index + 1;
        }
    }

    @Override
    public View copyViewForHead() {
        View main_view = null;
        BirthdayActivity birthdayActivity = Global.getInstance()
                .getBirthdayActivity();
        if (birthdayActivity != null) {
            main_view = birthdayActivity.copyView();
        }
        return main_view;
    }

    @Override
    public View copyViewForBottom() {

        return null;
    }

    @Override
    public void refresh(boolean reloadData, boolean forceRefresh) {
        if (reloadData) {
            fetchCurosr();
            currentTaskAdapter.setListView(taskList);
            currentTaskAdapter.notifyDataSetChanged();
        } else {
            currentTaskAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getTaskPosition(long taskId) {
        // Ids absent from the map, such as a task removed since the last fetch, give row 0 instead
        // of failing.
        return currentTaskPosition.containsKey(taskId) ? currentTaskPosition
                .get(taskId) : 0;
    }

    @Override
    public View copyViewForSwipeAnimationView(TasksListViewHolder viewHolder,
                                              View item_view, Task task, boolean isLastPosition) {
        View returnView = mViewForSwipeAnimation == null ? null : mViewForSwipeAnimation.get();
        // 左侧图片
        ImageView img_type;
        // 类型
        TextView type;
        // type 图片旁边的类型文字
        TextView typetext;
        // 标题
        TextView title;
        // 描述
        TextView txt_item_des;
        TextView text_also;
        // 倒计时数
        TextView text_also_day_num;
        // 倒计时“天”
        TextView text_also_day;
        if (returnView != null) {
            img_type = (ImageView) returnView.findViewById(R.id.img_type);
            type = (TextView) returnView.findViewById(R.id.type);
            typetext = (TextView) returnView.findViewById(R.id.typetext);
            title = (TextView) returnView.findViewById(R.id.title);
            txt_item_des = (TextView) returnView.findViewById(R.id.txt_item_des);
            text_also = (TextView) returnView.findViewById(R.id.text_also);
            text_also_day_num = (TextView) returnView.findViewById(R.id.text_also_day_num);
            text_also_day = (TextView) returnView.findViewById(R.id.text_also_day);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with this list as parent for layout params but not attached; background
            // color 0 makes it transparent.
            returnView = layoutInflater.inflate(R.layout.item_list_for_birthday, this, false);
            returnView.setBackgroundColor(0);
            img_type = (ImageView) returnView.findViewById(R.id.img_type);
            type = (TextView) returnView.findViewById(R.id.type);
            typetext = (TextView) returnView.findViewById(R.id.typetext);
            title = (TextView) returnView.findViewById(R.id.title);
            txt_item_des = (TextView) returnView.findViewById(R.id.txt_item_des);
            text_also = (TextView) returnView.findViewById(R.id.text_also);
            text_also_day_num = (TextView) returnView.findViewById(R.id.text_also_day_num);
            text_also_day = (TextView) returnView.findViewById(R.id.text_also_day);
            mViewForSwipeAnimation = new WeakReference<View>(returnView);
        }
        ViewUtil.setViewBackground(img_type, mContext.getResources().getDrawable(R.drawable.type_gray));
        title.setText(viewHolder.task_subject.getText().toString());
        type.setText(viewHolder.type.getText().toString());
        typetext.setText(viewHolder.typetext.getText().toString());
        txt_item_des.setVisibility(viewHolder.txt_item_des.getVisibility());
        txt_item_des.setText(viewHolder.txt_item_des.getText());
        text_also.setVisibility(View.GONE);
        text_also_day_num.setText(mContext.getResources().getString(R.string.tv_no_countdown));
        text_also_day_num.setTextColor(mContext.getResources().getColor(R.color.item_color));
        // getTextSize returns pixels while setTextSize takes scaled units, so the size is divided
        // by density; for example 42 px at density 3 gives 14.
        text_also_day_num.setTextSize(viewHolder.text_also_day_num.getTextSize() / density);
        type.setCompoundDrawablesWithIntrinsicBounds(getTaskIcon(task, GroupMode.DONE), 0, 0, 0);
        typetext.setTextColor(mContext.getResources().getColor(R.color.item_color));
        typetext.setTextSize(viewHolder.typetext.getTextSize() / density);
        text_also_day.setVisibility(View.GONE);
        // The separator line is hidden only on the last row.
        if (isLastPosition) {
            returnView.findViewById(com.dalbemex.danke.reminder.R.id.mLastLine).setVisibility(View.GONE);
        } else {
            returnView.findViewById(com.dalbemex.danke.reminder.R.id.mLastLine).setVisibility(View.VISIBLE);
        }
        return returnView;
    }

    /**
     * Hides the keyboard, then slides the list up by the row height plus the gap and one pixel;
     * when done it clears the adapter's editId, jumps to the top, reloads the data and sets the
     * margins to top gap and bottom 0.
     */
    public void hidenTempTask(final int height, final TasksListViewHolder holder) {
        if (isAnimationEnd) {
            InputMethodManagerUtil.hidenSoftInput(mContext, holder.editTitle);
            isAnimationEnd = false;
            // 动画
            // 临时任务动画时间
            int time = mContext.getResources().getInteger(R.integer.settings_offscreen_temp_task_anim_duration);
            // Margin
            final int MARGIN = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_layout_gap_height);
            // Example: height 120 and MARGIN 16 move the list to y -137.
            TranslateAnimation animation = new TranslateAnimation(0,
                    0, 0, -height - MARGIN - 1);
            animation.setDuration(time);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    currentTaskAdapter.editId = -1;
                    setSelection(0);
                    refresh(true, true);
                    // The parent's layout params must be RelativeLayout ones, or this cast throws.
                    RelativeLayout.LayoutParams parm = (RelativeLayout.LayoutParams) getLayoutParams();
                    parm.bottomMargin = 0;
                    parm.topMargin = MARGIN;
                    setLayoutParams(parm);
                    // Removing the finished translation after setting the margins makes the list
                    // draw at its new layout position.
                    clearAnimation();
                    isAnimationEnd = true;
                }
            });
            startAnimation(animation);
        }
    }
}
