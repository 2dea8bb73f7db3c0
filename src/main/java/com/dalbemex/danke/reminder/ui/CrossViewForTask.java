/*
 * Makes a task row swipeable: a long enough left drag deletes the task, and a long enough right
 * drag asks the list view to run its swipe animation. onInterceptTouchEvent loads the task and
 * records the down position. It takes over the gesture once the drag is mostly horizontal and
 * longer than twice the touch slop. onTouchEvent then moves and fades the storkeLayout view, shows
 * the delete or finish background, and vibrates once when the threshold is passed. On release,
 * callListCrossListeners performs the deletion; otherwise viewToInitPlace slides the row home.
 */
package com.dalbemex.danke.reminder.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.HolidayTaskService;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.AbstractList;
import com.dalbemex.danke.reminder.ui.list.AbstractTaskListView;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.RingsVibrating;
import com.dalbemex.danke.reminder.util.Setting;

public class CrossViewForTask extends AbstractCrossViewForLinearLayout {
	public CrossViewForTask(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CrossViewForTask(Context context) {
		this(context, null);
	}

	/**
	 * This is the row's task, reloaded from the service on each ACTION_DOWN and read by the move
	 * and release handlers and by callListCrossListeners.
	 */
	private Task event = null;

	private TextView img_change_bg;
	private TextView img_change_bg_delete;

	/**
	 * These flags are set on the first right move of a gesture: ToUnFinsh when the task's group is
	 * DONE, ToFinsh otherwise. viewToInitPlace reads them to choose the onSwipeAnimation call.
	 */
	private boolean isChangeStateToFinsh = false;
	private boolean isChangeStateToUnFinsh = false;
	/**
	 * This is the fraction of this view's width the row must travel to count as a swipe. For
	 * example, a width of 600 px gives a threshold of 240 px.
	 */
	private float deleteFolat = 0.4f;
	private View subView;
	private AbstractTaskListView listView;
	private boolean isStartAnimation = false;
	/**
	 * isChange makes the background choice happen only on the first move of a gesture; it is reset
	 * on ACTION_DOWN.
	 */
	private boolean isChange = false;
	private float downX = 0;
	private View main_item_right;	
	private EditText editTitle;
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		source = findViewById(R.id.storkeLayout);
		subView = findViewById(R.id.txt_item_des);
		// The birthday screen's list takes precedence over the main screen's. If neither activity
		// is registered, listView stays null.
		if(Global.getInstance().getBirthdayActivity() != null){
			listView = Global.getInstance().getBirthdayActivity().returnList();
		}else if(Global.getInstance().getMainActivity() != null){
			listView = Global.getInstance().getMainActivity().returnList();
		}
		img_change_bg = (TextView)findViewById(R.id.img_change_bg);
		img_change_bg_delete = (TextView)findViewById(R.id.img_change_bg_delete);
		main_item_right = (View)findViewById(R.id.main_item_right);
		editTitle = (EditText)findViewById(R.id.et_title);
	}
	
	@Override
	public boolean callListCrossListeners(AbstractList anydolist, int offsetX, int offsetY, boolean isFromDownStartPoint) {
		// The tag is cast straight to Long here, unlike the other cross views, which also accept a
		// String tag.
		long taskId = (Long)source.getTag();
		// Tasks whose molds is MESSAGE or FBUNTREATED are never changed here.
		if(event!=null 
				&& event.molds != TaskMolds.MESSAGE.getValue() && event.molds != TaskMolds.FBUNTREATED.getValue()){
			int status = event.status;
			// A task that is not yet deleted is marked DELETED only on a left swipe. The status
			// push, the notification cancel and the toast run in both directions, and the toast
			// picks between the delete and undo texts.
			if(status != TaskStatus.DELETED.getValue() && isFromDownStartPoint){
				if(isMoveLeft){
					event.status = TaskStatus.DELETED.getValue();
					mTaskService.updateTask(event);
					// Category 3 tasks have a holiday entry found by gtaskDataHash, and that entry
					// is also hidden from the main list.
					if(event.categoryId == 3){
						HolidayTaskService holidayTaskService = new HolidayTaskService(mContext);
						HolidayTask holidayTask = holidayTaskService.getHolidayTaskById(event.gtaskDataHash);
						if(holidayTask != null){
							holidayTask.isShowInMain = false;
							holidayTaskService.updateHolidayTask(holidayTask);
						}
					}
					mTaskService.refreshTasks();	
				}			
				// This check requires a positive server id, whereas the other cross views only
				// require a non-zero one.
				if(Setting.getServerId(mContext)!=null && Setting.getServerId(mContext)>0){
					AssistantService.getPushManager(getContext()).updateScheduleStatus(event.taskId, false);
				}
				NotificationManager cancelNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// Notifications are cancelled by the task id narrowed to int.
				cancelNM.cancel((int)taskId);
				if(isMoveLeft)
					Toast.makeText(mContext, mContext.getString(R.string.task_massage_delete), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, mContext.getString(R.string.task_massage_undo), Toast.LENGTH_SHORT).show();
			} else if(status == TaskStatus.DELETED.getValue()){
				// A task already in DELETED status is removed from storage for good, and its
				// server schedule is deleted when it has a server id.
				mTaskService.deleteTaskReally(taskId);	
				mTaskService.refreshTasks();
				if (event.serverId!=null) {
					AssistantService.getPushManager(getContext()).deleteSchedule(event.serverId.toString(), event.isOwner);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {	
		// Swipes are not handled while the description view is visible.
		if(subView.getVisibility() == View.VISIBLE){
			return false;
		}else{
			int duration = 200;
			float standValue = (float) (this.getWidth() / 2F);
			float offsetSet = ev.getX() - downStart_x;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isMoveLeft = false;
				preAlpha = 1.0f;
				break;
			case MotionEvent.ACTION_MOVE:
				Global.getInstance().setMainActivityIsMove(true);
				// Direction is measured against the down position rather than the previous event,
				// so it counts as left whenever the finger is left of where it started.
				if(ev.getX() > downX){
					isMoveLeft = false;
				}else{
					isMoveLeft = true;
				}
				// For example, a width of 600 gives a standValue of 300, and a drag of -150 px
				// gives an alpha of 1 - 0.5 = 0.5. The value is clamped at minFloat.
				float endAlpha = 1.0f - Math.abs(offsetSet / standValue);
				if(endAlpha <= minFloat){
					endAlpha = minFloat;
				}
				if(!isChange){
					isChange = true;
					if(isMoveLeft){
						img_change_bg_delete.setVisibility(View.VISIBLE);
						img_change_bg.setVisibility(View.GONE);
					}else{
						// Category 3 tasks show no background on a right drag, which matches
						// isRightEnough rejecting right swipes for them.
						if(event.categoryId==3){
							img_change_bg.setVisibility(View.GONE);
							img_change_bg_delete.setVisibility(View.GONE);
							
						} else{
							img_change_bg_delete.setVisibility(View.GONE);
							img_change_bg.setVisibility(View.VISIBLE);
							if (event.group==GroupMode.DONE) {
								isChangeStateToUnFinsh = true;
								img_change_bg.setText(R.string.finish_set_for_not_finish);
								img_change_bg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_not_finish, 0, 0, 0);
								
							}else {
								isChangeStateToFinsh = true;
								img_change_bg.setText(R.string.finish_set_for_finish);
								img_change_bg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_finsh, 0, 0, 0);
								
							}
						}
						
					}
				}
				// Each move animates from the previous alpha to the new one and keeps the end
				// value, so the fade follows the finger.
				AlphaAnimation alphaAnimation = new AlphaAnimation(preAlpha, endAlpha);
				alphaAnimation.setFillAfter(true);
				alphaAnimation.setFillBefore(true);
				source.startAnimation(alphaAnimation);
				//画面移动
				preAlpha = endAlpha;
				// The row is shifted by the drag distance from the left and top recorded on
				// ACTION_DOWN.
				source.layout(sourceLeft + (int) offsetSet,sourceTop,
						sourceLeft + (int) offsetSet + source.getWidth(), sourceTop + source.getHeight());
				postInvalidate();
				// Vibration fires once per gesture, on the first move past either threshold.
				if(!isStartAnimation){
					if(isLeftEnough(offsetSet) || isRightEnough(offsetSet)){
						isStartAnimation = true;
						new RingsVibrating(mContext).vibrator(50);
					}
				}
				return true;
			default:
				// Any other action, including ACTION_UP and ACTION_CANCEL, ends the swipe.
				main_item_right.setBackgroundResource(R.drawable.main_right_bg);
				img_change_bg.clearAnimation();
				if(isLeftEnough(offsetSet)){
					int[] location = new int[2];
					source.getLocationOnScreen(location);					
					AlphaAnimation alphaAnimation2 = new AlphaAnimation(preAlpha,minFloat);
					// The X delta is location[0] - screenWidth, which slides the row out to the
					// left while it fades to minFloat.
					TranslateAnimation morenAnimation2 = new TranslateAnimation(0, -screenWidth + location[0], 0, 0);
					AnimationSet animationSet = new AnimationSet(false);		
					animationSet.addAnimation(alphaAnimation2);
					animationSet.addAnimation(morenAnimation2);
					animationSet.setDuration(duration);
					animationSet.setFillAfter(true);
					source.startAnimation(animationSet);
					
					// After the slide, the backgrounds are hidden and the deletion runs through
					// callListCrossListeners with isFromDownStartPoint set to true. The row is
					// then hidden.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {					
						@Override
						public void run() {
							img_change_bg.setVisibility(View.GONE);
							img_change_bg_delete.setVisibility(View.GONE);
							callListCrossListeners(null, (int)CrossViewForTask.this.downStart_x, (int)downStart_y, true);
							AlphaAnimation alphaAnimation2 = new AlphaAnimation(minFloat,1.0f);
							source.startAnimation(alphaAnimation2);
							source.setVisibility(View.GONE);
							source.clearAnimation();							
						}
					}, duration);
					return true;
				} else {
					// Short left drags and all right drags end here; the right-swipe action is
					// decided after the return animation.
					viewToInitPlace(duration,offsetSet);
				}
				break;
			}
			return false;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {	
		// Interception is skipped while the title editor is shown, so touches reach it.
		if(editTitle == null || !editTitle.isShown()){
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Clears the per-gesture flags and records the down point and the row's bounds,
				// which the move and release math depends on.
				isChange = false;
				isChangeStateToUnFinsh = false;
				isChangeStateToFinsh = false;
				isStartAnimation = false;
				downStart_x = ev.getX();
				downMove_y = ev.getY();
				downStart_y = ev.getRawY();
				sourceLeft = source.getLeft();
				sourceTop = source.getTop();
				sourceRight = source.getRight();
				sourceBottom = source.getBottom();
				downX = ev.getX();

				long taskId = (Long)source.getTag();
				event = mTaskService.getTaskById(taskId);
				if(main_item_right != null){
					main_item_right.setBackgroundResource(R.drawable.main_right_press_bg);
				}
				// Returning false lets the child views receive the down event as well.
				return false;
			case MotionEvent.ACTION_MOVE:
				// For example, with a touch slop of 8 px the finger must move more than 16 px
				// sideways, and more sideways than vertically, before the row takes over the
				// gesture.
				if (Math.abs(ev.getX()-downStart_x)> touchSlop*2
						&&Math.abs(ev.getX()-downStart_x)>Math.abs(ev.getY()-downMove_y)
						&& event!=null && event.molds != TaskMolds.MESSAGE.getValue() 
						&& Global.getInstance().getMainActivity() != null
						&& !Global.getInstance().getMainActivity().isFromChat && subView.getVisibility() != View.VISIBLE
						&& main_item_right != null && img_change_bg_delete != null) {
					if(main_item_right != null){
						main_item_right.setBackgroundResource(R.drawable.main_right_bg);
					}
					// Returning true sends the rest of the gesture to onTouchEvent.
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(main_item_right != null){
					main_item_right.setBackgroundResource(R.drawable.main_right_bg);
				}
				return false;
			default:
				return false;
			}
		}
		return false;
	}

	private boolean isLeftEnough(float offset){
		// For example, with a sourceLeft of 0 and a width of 600, a left drag of -250 px gives 250
		// >= 240, so it counts as a swipe.
		return isMoveLeft && Math.abs(sourceLeft + (int) offset) >= (this.getWidth() * deleteFolat);
	}

	private boolean isRightEnough(float offset){
		// This is false for category 3 tasks and while event is null.
		return Math.abs(sourceLeft + (int) offset) >= (this.getWidth() * deleteFolat) && !isMoveLeft && event!=null && event.categoryId!=3;
	}

	private void viewToInitPlace(final long duration,final float offset){
		// The layout is snapped back first, and the translation runs from the dragged offset to 0,
		// so the row appears to slide home.
		source.layout(sourceLeft,sourceTop, sourceRight, sourceBottom);
		AlphaAnimation alphaAnimation2 = new AlphaAnimation(preAlpha, 1.0f);
		TranslateAnimation morenAnimation2 = new TranslateAnimation(
				sourceLeft + offset, 0, 0, 0);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(alphaAnimation2);
		animationSet.addAnimation(morenAnimation2);
		animationSet.setDuration(duration);
		source.startAnimation(animationSet);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {							
			@Override
			public void run() {
				img_change_bg.setVisibility(View.GONE);
				img_change_bg_delete.setVisibility(View.GONE);
				postInvalidate();	
				source.clearAnimation();	
				// The swipe animation starts only if the list reports its previous one as
				// finished. A drag below the threshold instead sets that flag back to true.
				if(isRightEnough(offset) && listView.isAnimationFinsh){
					if(isChangeStateToFinsh){
						// The third argument is false when the task is being finished and true
						// when a DONE task goes back to unfinished.
						listView.onSwipeAnimation((View) source.getParent(), true,false);
					} else if(isChangeStateToUnFinsh){
						listView.onSwipeAnimation((View) source.getParent(), true,true);
					}
				} else if(!isRightEnough(offset)){
					listView.isAnimationFinsh = true;
				}
			}
		}, duration);
	}   
}
