/*
 * Shows every task from TaskService in a list topped by a hidden header that supports
 * pull-down-to-add. fetchCurosr loads the tasks and builds a map from task id to row index, which
 * later positions scrolls. Clicking a row either sends the task to the chat activity or toggles
 * its quick-edit state, and then posts a delayed scroll. While no task is being edited, touch
 * moves drive a header state machine (0, 1, 3) that sets the header's top padding. Releasing in
 * state 0 animates the list back and fires OnAddTaskListener. initList must run first, because it
 * creates currentTaskAdapter, which most public methods use.
 */
package com.dalbemex.danke.reminder.ui.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.MainTaskAdapter;
import com.dalbemex.danke.reminder.adapter.TasksListViewHolder;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面的Task
 * 
 */
public class MainTaskListView extends AbstractTaskListView implements
		AbsListView.OnScrollListener {

	/**
	 * Replaced as a whole by fetchCurosr or refreshAdd and handed to the adapter through
	 * setListView; currentTaskPosition indexes this same list.
	 */
	private List<Task> taskList = new ArrayList<Task>();
	private Context mContext;
	private LayoutInflater inflater;
	public MainTaskAdapter currentTaskAdapter;

	/**
	 * Set only when an open quick-edit task is closed in openTaskById; smoothScrollToPosition
	 * reads it to delay guide popups by 10 ms instead of 400 ms.
	 */
	private boolean isNotScroll = false;
	/**
	 * Maps a task id to its index in taskList and is rebuilt on every load; a duplicate id keeps
	 * its last index.
	 */
	private final Map<Long, Integer> currentTaskPosition;

	// 下面的代码为下拉添加
	private int state = 1;// 0可松开添加 1下拉中 3初始状态
	/**
	 * Kept current by onScroll; a pull is only recognised while this is 0, meaning the list is at
	 * the top.
	 */
	private int firstItemIndex;
	private LinearLayout headView;
	private ImageView head_arrowImageView;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	private TextView head_tipsTextView;
	private int headContentHeight;// 下拉添加 view 的高度
	/**
	 * Set true when the finger is released in state 0 and cleared right after listAnimationToInit
	 * has captured it; openTaskById passes it to clickOtherView.
	 */
	public boolean isAdd = false;
	/**
	 * Threshold in pixels for the damped pull distance (drag / 3); reaching it switches the state
	 * to 0.
	 */
	private int pullListHeight = 0;
	private int paddingBottom = 0;
	private int touchSlop;
	/**
	 * Last task loaded by openTaskById; its category, start time and place decide which first-run
	 * guide smoothScrollToPosition schedules.
	 */
	private Task currentOpenTask = null;
	private int tempY = 0;
	private TaskService mTaskService;
	boolean isRef = false;
	/**
	 * The row tag must hold the task id as a Long. In chat mode the task is shared through
	 * sendMessageToWX and not opened; the place is added only when both coordinates are present.
	 */
	private View.OnClickListener taskItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			long eid = (Long) v.getTag();
			if (Global.getInstance().getMainActivity() != null
					&& Global.getInstance().getMainActivity().isFromChat) {
				Task currentTask = mTaskService.getTaskById(eid);
				String title = currentTask.subject;
				String time = "";
				String place = "";
				if (currentTask.startTime != null) {
					time = TaskUtil.getTaskTimeStr(currentTask.startTime,
							mContext);
				}
				if (StringUtil.isNotNullOrEmpty(currentTask.place)
						&& currentTask.placeLongitude != null
						&& currentTask.placeLatitude != null) {
					place = currentTask.place;
				}
				// With no start time and no usable place this gives four spaces; with only a time
				// string T it gives T followed by four spaces.
				String description = time + "  " + place + "  ";
				Global.getInstance().getMainActivity()
						.sendMessageToWX(title, description);
			} else {
				openTaskById(eid);
			}
		}
	};
	// 延迟滚动到指定位置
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
	 * Set on the move from state 1 to state 0; state 1 in changeHeaderViewByState uses it once to
	 * play the reverse arrow rotation.
	 */
	private boolean isBack;

	public MainTaskListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		inflater = LayoutInflater.from(context);
		// 添加head----------------------
		headView = (LinearLayout) inflater
				.inflate(R.layout.empty_layout, null);
		// Measured here because getMeasuredHeight is still zero before any layout pass.
		measureView(headView);
		head_arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		head_tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		headContentHeight = headView.getMeasuredHeight();
		// A top padding of minus the header height hides it completely; for example, 120 px gives
		// padding -120.
		headView.setPadding(0, -1 * headContentHeight, 0, paddingBottom);
		headView.invalidate();
		// The header takes adapter position 0, so every task row sits one position below its
		// taskList index.
		addHeaderView(headView, null, false);
		// -----------------------------------
		mTaskService = new TaskService(context);
		currentTaskPosition = new HashMap<Long, Integer>();
		// 设置滚动监听，记录第一个可见项的位置
		setOnScrollListener(this);

		// 下面的代码为下拉添加
		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		pullListHeight = mContext.getResources().getDimensionPixelSize(
				R.dimen.list_top_padding);
		touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
	}

	// 通知父布局占用的宽，高；
	// 然后系统按照这些参数要求去计算自己孩子的具体尺寸；
	// 而且还需要指定一个信息：这些孩子具体的尺寸是由父控件给予的呢，还是孩子自己出去多大尺寸
	private void measureView(View child) {
		// Width comes from getChildMeasureSpec with a zero parent size; a positive height is
		// exact, and otherwise UNSPECIFIED lets the header report its natural height.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// getChildMeasureSpec：根据父容器的MeasureSpec和子类自身的LayoutParams，生成对View适用的MeasureSpec
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		// 一系列计算之后，系统按照计算得到的结果去测量自己的孩子
		child.measure(childWidthSpec, childHeightSpec);
	}

	public MainTaskListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MainTaskListView(Context context) {
		this(context, null);
	}

	/**
	 * Before scrolling, for an opened task whose category is not 3, it may post a first-run guide
	 * after animationTime.
	 */
	@Override
	public void smoothScrollToPosition(final int position) {
		int animationTime;
		if (isNotScroll) {
			animationTime = 10;
		} else {
			animationTime = 400;
		}
		if (currentOpenTask != null
				&& currentOpenTask.categoryId != 3) {
			if (Setting.getAndSetFirstMainDetail(mContext)
					&& Setting.getSecondRunMainOpen(mContext) == 2) {
				if (Global.getInstance().getMainActivity() != null
						&& currentOpenTask.startTime != null) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Global.getInstance().getMainActivity()
									.showGuideTaskDetail();
						}
					}, animationTime);
				}
			} else {
				if (Setting.getFirstRunMainRoute(mContext)
						&& currentOpenTask.place != null
						&& currentOpenTask.placeLatitude != null) {// 首次运行时的路线模式引导
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (Global.getInstance().getMainActivity() != null) {
								Global.getInstance().getMainActivity()
										.showGuideTaskRoute();
							}
						}
					}, animationTime);
				}
			}
		}
		// The +1 skips the header row; for example, the task at index 4 scrolls to list position
		// 5.
		super.smoothScrollToPosition(position + 1);
	}

	/**
	 * While a task is being edited it only calls clickOtherView and does not scroll. Otherwise it
	 * marks the task old and toggles quick edit: clicking the open task closes it (id -1), and any
	 * other task opens. It then notifies the adapter and scrolls after 100 ms.
	 */
	public void openTaskById(long eid) {
		int position = getTaskPosition(eid);// 获取Task所在的位置
		currentTaskAdapter.setClickedId(eid);
		currentOpenTask = mTaskService.getTaskById(eid);
		if (Global.getInstance().isTaskEdit()) {// 如果当前正在编辑任务
			currentTaskAdapter.clickOtherView(isAdd);
		} else {
			ReminderManager.updateToOld(mContext, eid);
			if (eid == currentTaskAdapter.getQuickEditId()) {
				// For example, with 10 children, first visible 0 and position 5: 10 - 0 - 3 = 7 >
				// 5, so isNotScroll becomes true.
				if (getChildCount() - getFirstVisiblePosition() - 3 > position) {
					isNotScroll = true;
				} else {
					isNotScroll = false;
				}
				if (!Global.getInstance().getIsHolidayTask()// 不显示假期的
						&& Global.getInstance().getMainActivity() != null) {
					// A setting value of 1 picks the close-to-delete guide and 2 the
					// close-to-finish guide; each shows only if its first-run flag is set.
					if (Setting.getSecondRunMainCloseToFinsh(mContext) == 1) {
						// 首次关闭任务时引导点击关闭以删除
						if (Setting.getFirstRunMainCloseToDelete(mContext)) {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									Global.getInstance().getMainActivity()
											.showGuideClickCloseToDelete();
								}
							}, 10);
						}
					} else if (Setting.getSecondRunMainCloseToFinsh(mContext) == 2) {
						if (Setting.getFirstRunMainCloseToFinsh(mContext)) {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									Global.getInstance().getMainActivity()
											.showGuideClickCloseToFinsh();
								}
							}, 10);
						}
					}
				}
				currentTaskAdapter.setQuickEditId(-1);
			} else {
				currentTaskAdapter.setQuickEditId(eid);
			}
			currentTaskAdapter.notifyDataSetChanged();
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = position;
			handler.sendMessageDelayed(msg, 100);
		}

	}

	public void initList() {
		// Loads before the adapter is built, so the adapter receives a filled list; the long-click
		// listener returns false and so consumes nothing.
		fetchCurosr();
		currentTaskAdapter = new MainTaskAdapter(mContext, taskItemClickListener);
		currentTaskAdapter.setListView(taskList);
		setAdapter(currentTaskAdapter);

		 setOnLongClickListener(new OnLongClickListener() {
			 
			 @Override
			 public boolean onLongClick(View v) {
			 return false;
			 }
			 });
	}

	/**
	 * Scrolls again to the quick-edit task if one is open; -1 means none is open.
	 */
	public void resetPosition() {
		if (currentTaskAdapter != null
				&& currentTaskAdapter.getQuickEditId() != -1) {
			int position = getTaskPosition(currentTaskAdapter.getQuickEditId());
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = position;
			handler.sendMessageDelayed(msg, OPEN_TASK_SMOOTH);
		}
	}

	/**
	 * With isRefush it only notifies the adapter, without reloading, and schedules a scroll unless
	 * the id is -1.
	 */
	public void openQuickEdit(long id, boolean isRefush) {
		currentTaskAdapter.setQuickEditId(id);
		if (isRefush) {
			refresh(false, false);
			if (id != -1) {
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = getTaskPosition(id);
				handler.sendMessageDelayed(msg, OPEN_TASK_SMOOTH);
			}
		}
	}

	public long getEditId() {
		if (currentTaskAdapter != null) {
			return currentTaskAdapter.getQuickEditId();
		}
		// Also returned before initList has created the adapter.
		return -1;
	}

	public void setEditId(long id) {
		currentTaskAdapter.setQuickEditId(id);
	}

	public void hidenPicDetail() {
		currentTaskAdapter.hidenPicDetail();
	}

	/**
	 * Reloads all tasks and rebuilds the id-to-index map; the id is turned into a long by way of
	 * its string form.
	 */
	@Override
	public void fetchCurosr() {
		taskList = mTaskService.returnAllTask();
		int i = 0;
		currentTaskPosition.clear();
		for (Task task : taskList) {
			currentTaskPosition.put(
					Long.parseLong(task.taskId + ""), i);
			i++;
		}
	}

	@Override
	public View copyViewForHead() {
		View main_view = Global.getInstance().getMainActivity().copyView();
		return main_view;
	}

	@Override
	public View copyViewForBottom() {
		View bottom_view = Global.getInstance().getMainActivity()
				.copyBottomView();
		return bottom_view;
	}

	/**
	 * Notifies the adapter whatever notifyChange holds; with reloadData it first refetches and
	 * passes the new list to the adapter.
	 */
	@Override
	public void refresh(boolean reloadData, boolean notifyChange) {
		if (reloadData) {
			fetchCurosr();
			currentTaskAdapter.setListView(taskList);
		}
		currentTaskAdapter.notifyDataSetChanged();
	}

	/**
	 * Indexes the list from returnAllEmptyTask(true) the same way fetchCurosr does, then pushes it
	 * to the adapter.
	 */
	public void refreshAdd() {
		taskList = mTaskService.returnAllEmptyTask(true);
		int i = 0;
		currentTaskPosition.clear();
		for (Task task : taskList) {
			currentTaskPosition.put(Long.parseLong(task.taskId
					+ ""), i);
			i++;
		}
		currentTaskAdapter.setListView(taskList);
		currentTaskAdapter.notifyDataSetChanged();
	}

	@Override
	public int getTaskPosition(long taskId) {
		return currentTaskPosition.containsKey(taskId) ? currentTaskPosition
				.get(taskId) : 0;
	}

	/**
	 * Caches one overlay view for swipe animations; it is inflated again once the garbage
	 * collector has cleared it.
	 */
	private WeakReference<View> mViewForSwipeAnimation;

	/**
	 * Reuses the cached view or inflates a transparent row, then copies the subject, type and
	 * description from the row's holder. Text sizes are divided by density because getTextSize
	 * returns pixels and setTextSize(float) reads scaled units.
	 */
	@Override
	public View copyViewForSwipeAnimationView(TasksListViewHolder viewHolder,
			View view, Task task, boolean isBack) {
		View returnView = mViewForSwipeAnimation == null ? null
				: mViewForSwipeAnimation.get();
		ImageView img_type;
		TextView type;
		TextView typetext;
		TextView title;
		TextView txt_item_des;
		TextView text_also;
		TextView text_also_day_num;
		TextView text_also_day;
		if (returnView != null) {
			img_type = (ImageView) returnView.findViewById(R.id.img_type);
			type = (TextView) returnView.findViewById(R.id.type);
			typetext = (TextView) returnView.findViewById(R.id.typetext);
			title = (TextView) returnView.findViewById(R.id.task_subject);
			txt_item_des = (TextView) returnView
					.findViewById(R.id.task_position);
			text_also = (TextView) returnView.findViewById(R.id.text_also);
			text_also_day_num = (TextView) returnView
					.findViewById(R.id.text_also_day_num);
			text_also_day = (TextView) returnView
					.findViewById(R.id.text_also_day);
		} else {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			returnView = vi
					.inflate(R.layout.tasks_list_item, this, false);
			returnView.setBackgroundColor(0x00000000);
			img_type = (ImageView) returnView.findViewById(R.id.img_type);
			type = (TextView) returnView.findViewById(R.id.type);
			typetext = (TextView) returnView.findViewById(R.id.typetext);
			title = (TextView) returnView.findViewById(R.id.task_subject);
			txt_item_des = (TextView) returnView
					.findViewById(R.id.task_position);
			text_also = (TextView) returnView.findViewById(R.id.text_also);
			text_also_day_num = (TextView) returnView
					.findViewById(R.id.text_also_day_num);
			text_also_day = (TextView) returnView
					.findViewById(R.id.text_also_day);
			mViewForSwipeAnimation = new WeakReference<View>(returnView);
		}
		ViewUtil.setViewBackground(img_type, mContext.getResources()
				.getDrawable(R.drawable.task_circle));
		title.setText(viewHolder.task_subject.getText().toString());
		type.setText(viewHolder.type.getText().toString());
		typetext.setText(viewHolder.typetext.getText().toString());
		txt_item_des.setVisibility(viewHolder.txt_item_des.getVisibility());
		txt_item_des.setText(viewHolder.txt_item_des.getText());
		text_also.setVisibility(View.GONE);
		text_also_day_num.setText(mContext.getResources().getString(
				R.string.edit_remind_dot));
		text_also_day_num.setTextColor(mContext.getResources().getColor(
				R.color.remind_special_color));
		text_also_day_num.setTextSize(viewHolder.text_also_day_num.getTextSize()
				/ density);
		type.setCompoundDrawablesWithIntrinsicBounds(
				getTaskIcon(task, GroupMode.DONE), 0, 0, 0);
		typetext.setTextColor(mContext.getResources().getColor(
				R.color.remind_special_color));
		typetext.setTextSize(viewHolder.typetext.getTextSize() / density);
		text_also_day.setVisibility(View.GONE);
		// When isBack is set the position container is hidden, otherwise it is shown.
		if (isBack) {
			returnView.findViewById(R.id.position_container).setVisibility(
					View.GONE);
		} else {
			returnView.findViewById(R.id.position_container).setVisibility(
					View.VISIBLE);
		}
		return returnView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * While a task is being edited every event returns false. A pull counts only at the top of the
	 * list, with the vertical drag divided by 3 larger than the horizontal offset and the raw drag
	 * beyond touchSlop. For example, downY 100, y 400, downx 50, x 60 gives 300/3 = 100 > 10 and
	 * 300 > slop.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		boolean b = false;
		if (!Global.getInstance().isTaskEdit()) {// 不在编辑状态时
			tempY = (int) ev.getY();
			boolean isEnablePull;
			if (firstItemIndex == 0 && (tempY - downY) / 3 > ev.getX() - downx
					&& (tempY - downY) > touchSlop) {
				isEnablePull = true;
			} else
				isEnablePull = false;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				if (Setting.getAddRemindByPull(mContext) && isEnablePull) {
					if (state == 0) {
						// Runs before each padding change so that the header's padding takes
						// effect.
						setSelection(0);// 需要重新设置一次。否则加载headView的Padding不会成功
						// In these checks the damped drag is compared with pullListHeight; for
						// example, with a threshold of 60 a raw drag of 200 gives 66, which moves
						// the state from 1 to 0.
						if (((tempY - downY) / 3 < pullListHeight && (tempY - downY) > 0)) {
							state = 1;
							changeHeaderViewByState();
						} else if ((tempY - downY) <= 0) {
							state = 3;
							changeHeaderViewByState();
						}
					}
					if (state == 1) {
						setSelection(0);// 需要重新设置一次。否则加载headView的Padding不会成功
						if ((tempY - downY) / 3 >= pullListHeight) {
							state = 0;
							isBack = true;
							changeHeaderViewByState();
						} else if ((tempY - downY) <= 0) {
							state = 3;
							changeHeaderViewByState();
						}
					}
					if (state == 3 && (tempY - downY) > 0) {
						state = 1;
						changeHeaderViewByState();
					}
					if (state == 1) {
						// Reveals the header as the drag grows; a height of 120 and a drag of 150
						// give padding -120 + 50 = -70.
						headView.setPadding(0, -1 * headContentHeight
								+ (tempY - downY) / 3, 0, paddingBottom);
					}
					if (state == 0) {
						headView.setPadding(0, (tempY - downY) / 3
								- headContentHeight, 0, paddingBottom);
					}

				}
				break;
			case MotionEvent.ACTION_UP:
				if (Setting.getAddRemindByPull(mContext)) {
					// Acts only if the header was pulled into view; the reset that follows keeps a
					// later UP from firing again.
					if (headView.getPaddingTop() > -1 * headContentHeight) {// 避免多次获取执行
						if (state == 0) {
							isAdd = true;
						} else {
							isAdd = false;
						}
						// isAdd is passed by value, so clearing it next does not affect the
						// pending animation.
						listAnimationToInit(tempY - downY, isAdd);
						isBack = false;
						isAdd = false;
						downx = 0;
						tempY = 0;
						downY = 0;
						state = 1;
					}
				}
				break;
			}
			return super.onTouchEvent(ev) || b;
		}
		return false;
	}

	/**
	 * 列表动画回到顶部
	 * 
	 * @param height
	 * @param isAdd
	 */
	private void listAnimationToInit(final int height, final boolean isAdd) {
		int animationTime = mContext.getResources().getInteger(R.integer.animation_view_translate_time);
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height / 3);
		animation.setDuration(animationTime);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (Global.getInstance().getMainActivity() != null) {
					Global.getInstance().getMainActivity()
							.pullListView(height / 3);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (Global.getInstance().getMainActivity() != null) {
					Global.getInstance().getMainActivity().pullListView(0);
				}
				MainTaskListView.this.clearAnimation();
				state = 3;
				changeHeaderViewByState();
				if (isAdd) {
					onAdd();
				}
			}
		});
		startAnimation(animation);
	}

	/**
	 * Only state 3 re-hides the header by padding; states 0 and 1 update just the arrow and the
	 * tip text.
	 */
	private void changeHeaderViewByState() {
		switch (state) {
		case 0:
			head_arrowImageView.setVisibility(View.VISIBLE);
			head_tipsTextView.setVisibility(View.VISIBLE);
			head_arrowImageView.clearAnimation();
			head_arrowImageView.startAnimation(animation);
			head_tipsTextView.setText(R.string.pull_to_add);
			break;
		case 1:
			head_tipsTextView.setVisibility(View.VISIBLE);
			head_arrowImageView.clearAnimation();
			head_arrowImageView.setVisibility(View.VISIBLE);
			if (isBack) {
				isBack = false;
				head_arrowImageView.clearAnimation();
				head_arrowImageView.startAnimation(reverseAnimation);
			}
			head_tipsTextView.setText(R.string.pull_to_inti);
			break;
		case 3:
			headView.setPadding(0, -1 * headContentHeight, 0, paddingBottom);
			head_arrowImageView.setVisibility(View.VISIBLE);
			head_arrowImageView.clearAnimation();
			head_arrowImageView.setImageResource(R.drawable.pulltorefresh_arrow);
			head_tipsTextView.setText(R.string.pull_to_inti);
			break;
		}
	}

	private OnAddTaskListener addTaskListener;

	public void setOnAddListener(OnAddTaskListener addListener) {
		this.addTaskListener = addListener;
	}

	/**
	 * 添加任务接口
	 */
	public interface OnAddTaskListener {
		public void onAdd();
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	private void onAdd() {
		if (addTaskListener != null) {
			addTaskListener.onAdd();
		}
	}

	/**
	 * 加载完毕
	 */
	public void onAddComplete() {
		// Puts the header back in its hidden initial state.
		state = 3;
		changeHeaderViewByState();
	}

	/**
	 * Blocks a second hidenEmptyTask call until the current animation's cleanup has run.
	 */
	private boolean isAnimationEnd = true;

	/**
	 * Hides the keyboard and slides the list up by height + 5 px. After the same duration it
	 * clears the edit id, blanks the empty task's subject to a single space, and reloads. It then
	 * pins the list below top_view and above tool_car and clears the animation.
	 */
	public void hidenEmptyTask(final int height, TasksListViewHolder vh) {
		if (isAnimationEnd) {
			InputMethodManagerUtil.hidenSoftInput(mContext, vh.editTitle);
			isAnimationEnd = false;
			int time = mContext.getResources().getInteger(R.integer.animation_view_translate_one_seacond_time);
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height - 5);
			animation.setDuration(time);
			startAnimation(animation);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					currentTaskAdapter.editId = -1;
					setSelection(0);
					Task task = mTaskService.getEmptyTaskById(Setting
							.getEmptyTaskId(mContext));
					task.subject = " ";
					mTaskService.updateSubject(task);
					refresh(true, true);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.BELOW, R.id.top_view);
					params.addRule(RelativeLayout.ABOVE, R.id.tool_car);
					params.bottomMargin = 0;
					setLayoutParams(params);
					MainTaskListView.this.clearAnimation();
					isAnimationEnd = true;
				}
			}, time);
		}
	}

}
