/*
 * Base ListView for task lists that turns a swipe on a row into a strike-through animation, a
 * status change saved through TaskService, and an animated move of the row to its new place in the
 * list. onSwipeAnimation starts the strike-through, and its listener restyles the row and, when
 * the animation ends, calls moveItemMove. That method saves the new status, reloads the data
 * through the subclass hooks, and compares the row's position before and after the reload. When
 * the position changes, floating copies of the row, the header and the footer are added to the
 * WindowManager. The copy then slides to the target Y while the rows in between shift by one row
 * height, and delayed handlers clear the animations, remove the copies and refresh the list.
 * onInterceptTouchEvent leaves mostly horizontal moves to the child rows so they can be swiped.
 */
package com.dalbemex.danke.reminder.ui.list;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.TasksListViewHolder;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.ViewAnimation;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.ViewUtil;

/**
 * 对应Task列表的基类.
 * 实现了任务向上或两侧移动的动画效果.
 */
public abstract class AbstractTaskListView extends ListView {


    /**
     * Float Y of the last ACTION_DOWN, kept alongside downx so isMove can compare horizontal
     * travel with vertical travel.
     */
    private float downy = 0;

    public float downx = 0;// 初始触屏位置

    private Context mContext;

    /**
     * Scaled system touch slop in pixels, set in initParams; a horizontal move must cover twice
     * this distance before the list stops intercepting.
     */
    private float mTouchSlop = 0;

    private TaskService mTaskService;

    /**
     * Set to false when a swipe starts, and set back to true by showToast at the end of a move or
     * by moveItemMove when a copy view is missing.
     */
    public boolean isAnimationFinsh = true;

    /**
     * 斜线动画
     */
    private Animation strikeThroughAnimation;

    /**
     * 反向斜线动画
     */
    private Animation slideXButton;

    /**
     * 其它反向斜线动画
     */
    private Animation slideOtherButton;

    /**
     * 屏幕密度
     */
    public float density = 0;

    /**
     * 任务自动刷新的item
     */
    private int refurbishItemPosition = 0;

    /**
     * 任务初始的item
     */
    private int moveItemInitPosition = 0;

    /**
     * 开始动画的item
     */
    private int beginNum = 0;

    /**
     * 结束动画的item
     */
    private int endNum = 0;

    /**
     * 动画前延迟
     */
    private int diffTime = 50;

    /**
     * 标记当前操作的任务
     */
    private Task event;

    /**
     * 任务移动动画
     */
    private int animationTime;

    public int OPEN_TASK_SMOOTH = 100;
    /**
     * down事件坐标
     */
    public int downY = 0;


    public AbstractTaskListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initParams();
    }

    public AbstractTaskListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
        initParams();
    }

    public AbstractTaskListView(Context context) {
        this(context, null);
        mContext = context;
        initParams();
    }

    /**
     * The move flow calls this with delayed true and isFocus false, both from the delayed clear
     * step and from showToast.
     */
    public abstract void refresh(boolean delayed, boolean isFocus);

    /**
     * Reads the values that depend on the context: the touch slop, the density used to convert
     * pixels for setTextSize, the shared animation length and the two animations handed to the
     * action switcher when a task is completed; mContext must be set before this runs.
     */
    private void initParams() {
        ViewConfiguration conf = ViewConfiguration.get(mContext);
        mTouchSlop = conf.getScaledTouchSlop();
        mTaskService = new TaskService(mContext);
        slideXButton = AnimationUtils.loadAnimation(mContext, R.anim.translate_rotate_x_out_strikethrough);
        slideOtherButton = AnimationUtils.loadAnimation(mContext, R.anim.alpha_show_from_left_strikethrough_image);
        this.density = mContext.getResources().getDisplayMetrics().density;
        this.animationTime = mContext.getResources().getInteger(R.integer.animation_time);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getY();
                downy = ev.getY();// 获得按下时的Y值
                downx = ev.getX();// 获得按下时的X值
                result = super.onInterceptTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger resets the shared main-activity move flag, so that flag no
                // longer blocks interception on the next gesture.
                Global.getInstance().setMainActivityIsMove(false);
                result = super.onInterceptTouchEvent(ev);
                break;
            // On ACTION_MOVE the switch falls through to default unless the gesture is a
            // horizontal swipe, the main activity reports it is moving, or a task is being edited;
            // in those cases result stays false, the list does not take the event and the row
            // keeps receiving it.
            case MotionEvent.ACTION_MOVE:
                if (isMove(ev) || Global.getInstance().isMainActivityIsMove() || Global.getInstance().isTaskEdit()) {
                    break;
                }
            default:
                result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }


    /**
     * A move counts as a swipe only when the horizontal travel is at least twice the slop and
     * larger than the vertical travel; with a slop of 8, dx 20 and dy 10 qualifies, while dx 12
     * does not.
     */
    private boolean isMove(MotionEvent ev) {
        return Math.abs(ev.getX() - downx) >= 2 * mTouchSlop
                && Math.abs(ev.getX() - downx) > Math.abs(ev.getY() - downy);
    }

    /**
     * 跳转完成,设定移动效果.
     *
     * @param moveItem 移动的ITEM
     */
    private void moveItemMove(final View moveItem, final boolean mIsBack,
                              final TasksListViewHolder vh) {
        // The row's task id comes from the tag on its R.id.type child; the loaded task is kept in
        // event, which updateTaskDate then changes and saves.
        long eid = (Long) moveItem.findViewById(R.id.type).getTag();
        event = mTaskService.getTaskById(eid);
        final View copyMoveItem = copyViewForSwipeAnimationView(vh, moveItem, event, mIsBack);
        final View copyViewHead = copyViewForHead();
        // A missing row or header copy ends the move here, before the task is updated, and
        // re-enables swiping; a missing bottom copy is allowed, because the add and remove helpers
        // skip it.
        if (copyViewHead == null || copyMoveItem == null) {
            isAnimationFinsh = true;
            return;
        }
        final View copybottomView = copyViewForBottom();
        // The status is saved before fetchCurosr reloads the data, so the positions read on either
        // side of the reload are the row's old place and its new one.
        updateTaskDate(mIsBack);
        final int[] init = new int[2];
        moveItem.getLocationInWindow(init);
        int moveItemY = init[1];
        final int[] headInit = new int[2];
        final View headView = Global.getInstance().getMainActivity().returnHead();
        headView.getLocationInWindow(headInit);
        final int[] bottomViewInit = new int[2];
        final View bottomView = Global.getInstance().getMainActivity().returnBottom();
        bottomView.getLocationInWindow(bottomViewInit);
        moveItemInitPosition = getTaskPosition(eid);
        fetchCurosr();
        refurbishItemPosition = getTaskPosition(eid);

        // The row keeps its position, so only the refresh and the toast run and nothing is
        // animated.
        if (moveItemInitPosition == refurbishItemPosition) {
            showToast(mIsBack);
        } else {
            // Both positions are shifted by one before they serve as child indexes and as the
            // bounds of the rows to shift.
            moveItemInitPosition = moveItemInitPosition + 1;
            refurbishItemPosition = refurbishItemPosition + 1;
            int refurbishItemY = 0;
            // When every adapter row has a child view, positions can be used directly as child
            // indexes; otherwise they are made relative to the first visible position.
            if ((getAdapter().getCount()) == getChildCount()) {
                View refurbishObj = getChildAt(refurbishItemPosition);
                // With no child at the target index the animation is skipped, and showToast
                // refreshes the list and re-enables swiping.
                if (refurbishObj == null) {
                    showToast(mIsBack);
                    return;
                }
                int[] refurbishItemLocal = new int[2];
                refurbishObj.getLocationInWindow(refurbishItemLocal);
                refurbishItemY = refurbishItemLocal[1];
                // When completing, the range runs from the old index to the new one and those rows
                // shift up; when moving back, it runs from the new index to the old one and they
                // shift down.
                if (!mIsBack) {
                    beginNum = moveItemInitPosition;
                    endNum = refurbishItemPosition;
                } else {
                    beginNum = refurbishItemPosition;
                    endNum = moveItemInitPosition;
                }
            } else {
                if (!mIsBack) {
                    beginNum = moveItemInitPosition - getFirstVisiblePosition();
                    // Example: first visible position 10, old position 12 and new position 24
                    // become 13 and 25, giving beginNum 3 and endNum 15; with only 8 children
                    // there is no child 15, so the copy is sent to the screen height and slides
                    // off the bottom.
                    endNum = refurbishItemPosition - getFirstVisiblePosition();
                    if ((refurbishItemPosition - getFirstVisiblePosition()) <= getChildCount() && (getChildAt(endNum) != null)) {
                        View refurbishObj = getChildAt(endNum);
                        int[] refurbishItemLocal = new int[2];
                        refurbishObj.getLocationInWindow(refurbishItemLocal);
                        refurbishItemY = refurbishItemLocal[1];
                    } else {
                        refurbishItemY = Setting.getScreenHeight(mContext);
                    }
                } else {
                    endNum = moveItemInitPosition - getFirstVisiblePosition();
                    beginNum = refurbishItemPosition - getFirstVisiblePosition();
                    // When moving back, the target Y is read only if the new position is visible;
                    // otherwise refurbishItemY stays 0 and the copy slides to the top.
                    if ((refurbishItemPosition >= getFirstVisiblePosition()) && (getChildAt(beginNum) != null)) {
                        View refurbishObj = getChildAt(beginNum);
                        int[] refurbishItemLocal = new int[2];
                        refurbishObj.getLocationInWindow(refurbishItemLocal);
                        refurbishItemY = refurbishItemLocal[1];
                    }
                }
            }

            // Three sets of window params place the row copy at the row's window Y and the header
            // and footer copies at their window positions, each sized to the view it covers.
            WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams();
            layoutparams.gravity = 0x35;
            layoutparams.x = moveItem.getLeft();
            layoutparams.y = moveItemY;
            layoutparams.height = moveItem.getHeight();
            layoutparams.width = moveItem.getWidth();
            layoutparams.flags = 920;
            layoutparams.format = -3;
            layoutparams.windowAnimations = 0;

            WindowManager.LayoutParams headParams = new WindowManager.LayoutParams();
            headParams.gravity = 0x35;
            headParams.x = headInit[0];
            headParams.y = headInit[1];
            headParams.height = headView.getHeight();
            headParams.width = headView.getWidth();
            headParams.flags = 920;
            headParams.format = -3;
            headParams.windowAnimations = 0;

            WindowManager.LayoutParams bottomParams = new WindowManager.LayoutParams();
            bottomParams.gravity = 0x35;
            bottomParams.x = bottomViewInit[0];
            bottomParams.y = bottomViewInit[1];
            bottomParams.height = bottomView.getHeight();
            bottomParams.width = bottomView.getWidth();
            bottomParams.flags = 920;
            bottomParams.format = -3;
            bottomParams.windowAnimations = 0;

            final WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            try {
                // Adding the copies straight to the WindowManager lets them float over the list,
                // the header and the footer while the rows animate underneath.
                addWindowManagerView(mWindowManager, copyMoveItem, layoutparams, copyViewHead, headParams, copybottomView, bottomParams);
            } catch (Exception e) {
                e.printStackTrace();
                removeWindowManagerView(mWindowManager, copyMoveItem, copyViewHead, copybottomView);
                addWindowManagerView(mWindowManager, copyMoveItem, layoutparams, copyViewHead, headParams, copybottomView, bottomParams);
            }
            // After diffTime the row's spacer is hidden; the last delayed step shows it again when
            // the copies are removed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vh.spacerView.setVisibility(View.INVISIBLE);
                }
            }, diffTime);

            // Each existing child in beginNum..endNum, the moved row included, gets a translate of
            // one row height; indexes with no child are skipped.
            for (int i = beginNum; i <= endNum; i++) {
                View moveView = getChildAt(i);
                if (moveView == null) {
                    continue;
                }
                listItemMoveToUp(moveView, mIsBack);
            }

            // This delayed step reads the beginNum and endNum fields at the time it runs, then
            // refreshes the list and drops the fill-after offsets that listItemMoveToUp left.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearTaskAnimation(beginNum, endNum);
                }
            }, animationTime);

            AnimationSet animationset = new AnimationSet(false);
            // The ViewAnimation gets the copy, its window params and the window manager, with
            // start Y moveItemY and end Y refurbishItemY, and runs for animationTime; it is
            // started on the real row through a LayoutAnimationController.
            final ViewAnimation viewanimation = new ViewAnimation(layoutparams, mWindowManager, copyMoveItem, 0, moveItemY, 0, refurbishItemY);
            viewanimation.setDuration(animationTime);
            animationset.addAnimation(viewanimation);
            // Posted with the same delay as the clear step, this removes the copies, restores the
            // spacer, shows the toast (which re-enables swiping) and asks TaskService to refresh
            // its tasks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeWindowManagerView(mWindowManager, copyMoveItem, copyViewHead, copybottomView);
                    vh.spacerView.setVisibility(View.VISIBLE);
                    showToast(mIsBack);
                    mTaskService.refreshTasks();
                }

            }, animationTime);
            LayoutAnimationController layoutAnimationController = new LayoutAnimationController(animationset);
            moveItem.startAnimation(layoutAnimationController.getAnimation());
        }
    }

    /**
     * A failed removal is printed and ignored, so the caller's remaining cleanup still runs; a
     * failure on one view skips the views after it.
     */
    private void removeWindowManagerView(WindowManager mWindowManager, View copyMoveItem, View copyViewHead, View copybottomView) {
        try {
            mWindowManager.removeView(copyMoveItem);
            mWindowManager.removeView(copyViewHead);
            if (copybottomView != null) {
                mWindowManager.removeView(copybottomView);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Adds the row copy, then the header copy, then the bottom copy when there is one; an
     * exception is printed and stops the remaining adds.
     */
    private void addWindowManagerView(final WindowManager mWindowManager, View copyMoveItem, WindowManager.LayoutParams layoutparams, View copyViewHead, WindowManager.LayoutParams headParams, View copybottomView, WindowManager.LayoutParams bottomParams) {
        try {
            mWindowManager.addView(copyMoveItem, layoutparams);
            mWindowManager.addView(copyViewHead, headParams);
            if (copybottomView != null) {
                mWindowManager.addView(copybottomView, bottomParams);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Ends a move by refreshing the list, showing a message chosen by direction and setting
     * isAnimationFinsh so another swipe can start; it also handles the cases where the row keeps
     * its position or its target child is missing.
     */
    private void showToast(boolean mIsBack) {
        refresh(true, false);
        if (mIsBack) {
            Toast.makeText(mContext, mContext.getString(R.string.toast_task_package), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.toast_task_back), Toast.LENGTH_SHORT).show();
        }
        isAnimationFinsh = true;
    }

    private void clearTaskAnimation(int beginNum, int endNum) {
        refresh(true, false);
        for (int i = beginNum; i <= endNum; i++) {
            View moveView = getChildAt(i);
            if (moveView == null) {
                continue;
            }
            moveView.clearAnimation();
        }
    }

    /**
     * Returns the copy drawn over the header during a move; returning null stops the move before
     * the task is changed.
     */
    public abstract View copyViewForHead();

    /**
     * May return null, in which case no footer copy is added or removed.
     */
    public abstract View copyViewForBottom();

    /**
     * Reloads the list data; it is called after the status is saved, so getTaskPosition then sees
     * the new order.
     */
    public abstract void fetchCurosr();

    /**
     * Returns the task's position in the current data; moveItemMove compares its results from
     * before and after fetchCurosr.
     */
    public abstract int getTaskPosition(long taskId);

    /**
     * 动画向上跳
     */
    private void listItemMoveToUp(View item, boolean isBack) {
        // Each shifted row moves by one layout height plus 5 pixels, down when moving back and up
        // otherwise; with a height of 120 that is 125 pixels. Fill-after holds the offset until
        // clearTaskAnimation clears it.
        int layoutHeight = mContext.getResources().getDimensionPixelSize(R.dimen.task_main_layout_height);
        TranslateAnimation toAbove;
        if (isBack) {
            toAbove = new TranslateAnimation(0, 0, 0, layoutHeight + 5);
        } else {
            toAbove = new TranslateAnimation(0, 0, 0, -layoutHeight - 5);
        }
        toAbove.setDuration(animationTime);
        toAbove.setFillAfter(true);
        item.startAnimation(toAbove);
    }

    /**
     * 斜线动画事件侦听器
     */
    private class SwipeAnimationListener implements Animation.AnimationListener {
        /**
         * Carries the view holder, the row and the direction from onSwipeAnimation into the
         * animation callbacks.
         */
        private final TasksListViewHolder vh;
        private final View moveItem;
        private boolean mIsBack;

        public SwipeAnimationListener(TasksListViewHolder vh, View view, boolean isBack) {
            this.vh = vh;
            moveItem = view;
            mIsBack = isBack;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Moving back hides the strikethrough and the type image and detaches their
            // animations, while completing makes the type image visible; in both cases the row
            // move follows.
            if (mIsBack) {
                vh.strikethrough.setVisibility(View.GONE);
                vh.strikethrough.setAnimation(null);
                moveItem.findViewById(R.id.img_type).setVisibility(View.GONE);
                moveItem.findViewById(R.id.img_type).setAnimation(null);
            } else {
                vh.strikethrough.setAnimation(null);
                moveItem.findViewById(R.id.img_type).setVisibility(View.VISIBLE);
            }
            moveItemMove(moveItem, mIsBack, vh);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // A row with no task id tag skips the restyling here.
            Object obj = moveItem.findViewById(R.id.type).getTag();
            if (obj == null) {
                return;
            }
            event = mTaskService.getTaskById((Long) obj);
            if (mIsBack) {
                vh.strikethrough.setVisibility(View.GONE);
            } else {
                // Completing restyles the row before it moves: done text and colour, the done icon
                // and background, hidden day labels, and the strikethrough shown.
                vh.text_also_day_num.setText(mContext.getResources().getString(R.string.completed_task_done));
                vh.type.setCompoundDrawablesWithIntrinsicBounds(getTaskIcon(event, GroupMode.DONE), 0, 0, 0);
                vh.typetext.setTextColor(mContext.getResources().getColor(R.color.task_text_done_color));
                // Dividing the pixel size by density gives the density-independent value that
                // setTextSize(float) reads as scaled pixels; 36 pixels at density 2 gives 18.
                float textSize = mContext.getResources().getDimensionPixelSize(R.dimen.size_18) / density;
                vh.text_also_day_num.setTextColor(mContext.getResources().getColor(R.color.task_text_done_color));
                vh.text_also_day_num.setTextSize(textSize);
                vh.text_also.setVisibility(View.GONE);
                vh.text_also_day.setVisibility(View.GONE);
                ViewUtil.setViewBackground(vh.img_type, mContext.getResources().getDrawable(R.drawable.icon_normal_done));
                vh.strikethrough.setVisibility(View.VISIBLE);
                // The action switcher goes to child 3 using the two animations loaded in
                // initParams.
                vh.actionSwitcher.setDisplayedChildDiffAnim(3, slideXButton, slideOtherButton);
                if (vh.actionSwitcher.getDisplayedChild() == 1) {
                    vh.actionSwitcher.setDisplayedChild(0);
                }
            }
        }
    }


    public abstract View copyViewForSwipeAnimationView(TasksListViewHolder vh, View moveItem, Task event, boolean mIsBack);

    /**
     * 进行斜线动画
     */
    public void onSwipeAnimation(View view, boolean crossed, boolean mIsBack) {
        // This flag is set back to true in showToast at the end of a move, or in moveItemMove
        // when there is nothing to animate.
        isAnimationFinsh = false;
        // The row's tag must be its TasksListViewHolder.
        TasksListViewHolder vh = (TasksListViewHolder) view.getTag();
        // Only a crossed swipe starts an animation; its listener restyles the row and then runs
        // moveItemMove.
        if (crossed) {
            if (!mIsBack) { // 完成
                // The direction chooses the strikethrough animation: one for completing and
                // another for moving back.
                strikeThroughAnimation = AnimationUtils.loadAnimation(mContext, R.anim.translate_rotate_x_in_strikethrough);
            } else { // 撤销
                strikeThroughAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_hide_to_right_strikethrough);
            }
            strikeThroughAnimation.setAnimationListener(new SwipeAnimationListener(vh, view, mIsBack));
            vh.strikethrough.startAnimation(strikeThroughAnimation);
        }
    }

    /**
     * Moving back sets the held task to unchecked in the today group; completing loads a fresh
     * copy of the task and lets changeTaskState build the new state from the two objects. The
     * result is saved in both cases.
     */
    private void updateTaskDate(boolean mIsBack) {
        if (mIsBack) {
            event.status = TaskStatus.UNCHECKED.getValue();
            event.group = GroupMode.TODAY;
        } else {
            Task temp = mTaskService.getTaskById(event.taskId);
            event = mTaskService.changeTaskState(event, temp);
        }
        mTaskService.updateTask(event);
        // 若已登陆则更新状态到服务器端
        if (Setting.getServerId(mContext) != null && Setting.getServerId(mContext) != 0) {
            // Pushed to the server only when the stored server id is non-null and non-zero.
            AssistantService.getPushManager(getContext()).updateScheduleStatus(event.taskId, true);
        }
    }

    /**
     * 当轮询到NULL时取默认图片，实际上系统中"默认"也会被取到
     */
    public int getTaskIcon(Task task, GroupMode group) {

        // Builds a drawable name of the form icon_category_group and looks it up by name.
        // Categories 3, 4 and 8 have their own names and any other uses normal; groups other than
        // TOMORROW, TODAY and LATER, DONE included, use delete. For example, category 4 with
        // TOMORROW looks up icon_birthday_tomorrow.
        String typeIcon;
        int taskIconId = 0;
        if (task != null) {
            switch (task.categoryId) {
                case 3:
                    typeIcon = "holiday";
                    break;
                case 4:
                    typeIcon = "birthday";
                    break;
                case 8:
                    typeIcon = "getup";
                    break;
                default:
                    typeIcon = "normal";
                    break;

            }
            String taskIcon;
            switch (group) {
                case TOMORROW:
                    taskIcon = "tomorrow";
                    break;
                case TODAY:
                    taskIcon = "today";
                    break;
                case LATER:
                    taskIcon = "later";
                    break;
                default:
                    taskIcon = "delete";
                    break;
            }
            String iconName = "icon_" + typeIcon + "_" + taskIcon;
            try {
                taskIconId = mContext.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // A null task falls back to icon_normal_delete.
            taskIconId = mContext.getResources().getIdentifier("icon_normal_delete", "drawable", mContext.getPackageName());
        }
        return taskIconId;
    }

}
