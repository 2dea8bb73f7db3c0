/*
 * Shows a full-screen reminder panel for one task, whose id arrives in the launching intent; if no
 * task is found for that id, MainActivity opens instead and this activity finishes. onCreate
 * copies intent extras onto the loaded task and registers a home-key receiver. It then builds a
 * ReminderEvent callback for the pager view, may show the window over the lock screen with the
 * wallpaper behind it, and slides the panel in. Touch, volume-down, back and the callback actions
 * each stop the ringing through the ReminderTaskView singleton, and most of them end in closeWin.
 * closeWin cancels the notification, may clear the due time, queues a delayed SHOW_NEXT broadcast,
 * then slides the panel out and finishes. The isAnimationEnd flag decides whether a slide runs,
 * and the static showBg flag is consumed on the next resume.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.dialog.DelayDialog;
import com.dalbemex.danke.reminder.enums.RemindStatus;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.receiver.AlertManager;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.task.ReminderTaskView;
import com.dalbemex.danke.reminder.ui.ReminderPagerView;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;

public class MainFloatActivity extends Activity {
    private Context mContext;
    /**
     * Loaded in onCreate and null only on the path that finishes at once; every other handler
     * dereferences it without a check.
     */
    private Task currentTaskObj;
    private View relative_main_view;
    /**
     * Status bar height in pixels, subtracted from the slide distance so the panel travels one
     * screen height less the status bar.
     */
    private int statusBar = 0;
    private ReminderPagerView remind_view;
    private int win_height;// 屏幕高度
    
    private int animation_in_time;// 入场动画时间
    private int animation_out_time;// 出场动画时间
    private int alphal_delay_time;
    /**
     * True while no slide animation runs: winIn does nothing when it is false, and winOut then
     * finishes without animating.
     */
    private boolean isAnimationEnd = true;

    private ReminderEvent reminderEvent;
    private ReminderTaskView reminderTaskView;
    private DelayDialog delayDialog;
    private TaskService mTaskService;

    private boolean isLocked = true;
    /**
     * Whether the screen was on when the reminder fired, from the intent extra; defaults to true
     * when the extra is absent.
     */
    private boolean screenOn = true;
    private KeyguardManager mKeyguardManager;
    /**
     * Passed to the delay dialog so it is also shown over the keyguard whenever this window is.
     */
    private boolean belowLockScreen = false;
    private ImageView bg_img;
    /**
     * Static, so a value set through setShowBg reaches whichever instance resumes next; onResume
     * resets it after applying the dim background once.
     */
    private static boolean showBg = false;
    private View winView;

    /**
     * Receives the message posted by closeWin, whose obj is the task id and whose what is 1 when
     * the task should stay in the pop queue and 0 otherwise.
     */
    private Handler handler = new Handler() { // 发送延迟结束消息，告诉系统显示下一个任务
        @Override
        public void dispatchMessage(Message msg) {
            // obj holds a boxed long, so toString and parseLong turn it back into the id.
            if (msg.what != 1) { // 如果在提示框队列中有这个任务就删除
                ReminderTaskView.getInstance(mContext).removeFromPopQueue(Long.parseLong(msg.obj
                        .toString()));
            }
            // Uses the application context rather than mContext, which onDestroy sets to null, and
            // broadcasts SHOW_NEXT whichever value what holds.
            getApplicationContext()
                    .sendBroadcast(
                            new Intent(
                                    "com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_NEXT"));
            super.dispatchMessage(msg);
        }
    };

    /**
     * Given to DelayDialog; msg.obj carries the chosen put-off time. After the put-off is
     * registered the window closes with clearDelay false, so AlertManager.unRegisterPutOffAlert
     * does not cancel the alert that was just set.
     */
    private Handler delayHandler = new Handler() { // 发送延迟消息
        @Override
        public void dispatchMessage(Message msg) {
            long time = Long.parseLong(msg.obj.toString());

            mTaskService.registerPutOffRemind(currentTaskObj, time);
            closeWin(false, false);
            super.dispatchMessage(msg);
        }
    };

    /**
     * A "homekey" reason only silences the ring and leaves the window open, while "recentapps" is
     * only logged.
     */
    private BroadcastReceiver homeClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // The reason extra can be absent, so it is checked for null before it is compared.
                if (reason != null) {
                    if (reason.equals("homekey")) {
                        reminderTaskView.stopRing(currentTaskObj.taskId);
                    } else if (reason.equals("recentapps")) { // 长按"Home键"
                        Log.i("AAA", "long press Home Key ");
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_float);
        
        mContext = this;
        mTaskService = new TaskService(mContext);

        // A missing extra yields id 0; whenever no task is found, the user lands in MainActivity
        // and nothing else is initialised.
        long taskId = this.getIntent().getLongExtra("taskId", 0);
        currentTaskObj = mTaskService.getTaskById(taskId);
        if (currentTaskObj == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // initParam must run first, because it sets the keyguard manager, sizes and
            // reminderTaskView that lightScreen and winIn use. init needs the views that initView
            // finds.
            initParam();
            initView(currentTaskObj);
            init(currentTaskObj);
            // remind_view was hidden in initView and is shown only after init has filled it with
            // the task.
            remind_view.setVisibility(View.VISIBLE);
            winIn();

            // Registers this activity under the task id; closeWin removes it again.
            reminderTaskView.addTaskAcitivty(currentTaskObj.taskId, this);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume-down silences the ring and requests the next popup, but the key still goes to
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {// 铃声静音
            ReminderTaskView.getInstance(mContext).stopRing(
                    currentTaskObj.taskId);
            Intent intent = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_NEXT");
            mContext.sendBroadcast(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        mContext = null;
        // The receiver is registered in initParam, which runs only when the task was found, so it
        // is unregistered only in that case; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        if (null != homeClickReceiver && null != currentTaskObj){
        	unregisterReceiver(homeClickReceiver);
        	homeClickReceiver=null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        FlurryUtil.onResume(this);
        if(MainFloatActivity.showBg){
            winView.setBackgroundColor(getResources().getColor(R.color.float_window_dim_bg));
            MainFloatActivity.showBg = false;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
    	FlurryUtil.onPause(this);
        super.onPause();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) { // 打断铃声/震动
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:{
	            ReminderTaskView.getInstance(mContext).stopRing(currentTaskObj.taskId);
	            Intent intent = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_NEXT");
	            mContext.sendBroadcast(intent);
        	}
            break;
        }
        return super.onTouchEvent(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) { // 返回键结束提醒
        boolean i = true;
        // Only the key-up of back is consumed: it closes with clearDelay true and returns true, so
        // that event never reaches super. The key-down still goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && KeyEvent.ACTION_UP == event.getAction()) {
            closeWin(false, true);
        } else {
            i = super.dispatchKeyEvent(event);
        }
        return i;
    }

    /**
	 * 初始化页面元素
	 */
    private void initView(Task task) {
        relative_main_view = findViewById(R.id.relative_main_view);
        winView = findViewById(R.id.win_root);
        bg_img = (ImageView) findViewById(R.id.backgroud_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        winView.setLayoutParams(params);
        remind_view = (ReminderPagerView) findViewById(R.id.remind_view);
        // Kept invisible until onCreate has initialised it.
        remind_view.setVisibility(View.INVISIBLE);
    }
	
    /**
     * 初始化，设置参数
     */
    private void initParam() {
        mKeyguardManager = (KeyguardManager) mContext
				.getSystemService(Context.KEYGUARD_SERVICE);
        win_height = Setting.getScreenHeight(mContext);

        animation_in_time = getResources().getInteger(R.integer.float_anim_in_time);
        animation_out_time = getResources().getInteger(R.integer.float_anim_out_time);
        alphal_delay_time = getResources().getInteger(R.integer.float_alpha_delay);

        statusBar = Setting.getStatusBarHeight(mContext);

        // 来源
        currentTaskObj.remind_type = this.getIntent().getIntExtra("remind_type", 0);
        if (currentTaskObj.startTime != null) {
            // tmpStartTime keeps the start time this alarm fired for. If the extra is absent it
            // falls back to the stored startTime, and it is later compared with a fresh database
            // read to detect edits made while the popup was open.
            currentTaskObj.tmpStartTime = this.getIntent().getLongExtra("startTime", currentTaskObj.startTime);
        }
        
        screenOn = this.getIntent().getBooleanExtra("screenOn", true);

        reminderTaskView = ReminderTaskView.getInstance(mContext);
        // Paired with the unregister call in onDestroy.
        registerReceiver(homeClickReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
	 * 初始化页面数据
	 */
    private void init(Task task) {
        // The user's choice in the dialog comes back through delayHandler.
        delayDialog = new DelayDialog(mContext, delayHandler);
        // Must run before remind_view.initView, because reminderEvent stays null until this call.
        initInterface();
        
        remind_view.initView(task, reminderEvent);
        lightScreen(task);
        
    }
        
    private void lightScreen(Task task){
        isLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
        
        // When the lock-screen setting is off, neither branch runs: the window flags are left as
        // they are and belowLockScreen stays false.
        if(Setting.getPopLockscreen(mContext, true)){
	        // Shows over the keyguard when the screen was off at trigger time or the keyguard is
	        // up, and draws the current wallpaper behind the panel.
	        if (!screenOn || isLocked) {// 锁屏上面显示
	            Window window = getWindow();  
	            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	            
	          //根据当前壁纸设置背景
	          WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);  
	          Drawable drawable_wallpaper = wallpaperManager.getDrawable();    
	          bg_img.setImageDrawable(drawable_wallpaper);
	          
	          belowLockScreen = true;
	        } else {
	            Window window = getWindow();  
	            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	            bg_img.setImageDrawable(null);
	            belowLockScreen = false;
	        }
        } 
    }
	
	/**
	 * 提醒框的对外接口
	 */
	private void initInterface() {
		// Each callback first stops the ring for its task.
		reminderEvent = new ReminderEvent() {
			@Override
			public void showPutoff(Task task) {// 显示延迟对话框
			    ReminderTaskView.getInstance(mContext).stopRing(task.taskId);
				delayDialog.showDialog(belowLockScreen);
			}

			@Override
			public void updateToKonw(Task task) {// 静默闭合
			    ReminderTaskView.getInstance(mContext).stopRing(task.taskId);
			    
			    //仅处理时间提醒或延迟提醒
			    if (task.remind_type == RemindStatus.TimeRemind.getValue()
			    		|| task.remind_type == RemindStatus.putOffRemind.getValue()){
			    	Task tmp = mTaskService.getTaskById(task.taskId);
			    	// The task is completed only if its start time is unchanged. For example, with
			    	// tmpStartTime 1000 and a stored startTime of 2000 after an edit, the task is
			    	// left as it is and the window just closes.
			    	if (tmp != null && tmp.startTime != null
			    			&&task.tmpStartTime == tmp.startTime.longValue()) {
			    		//提醒的开始时间未变，则设置为完成态
			    		if (task.startTime != null) {
			    			tmp = mTaskService.changeTaskToDone(tmp, task);
					        mTaskService.updateTask(tmp);
			        	}
			    		
			    		//如果为完成态则通知推送服务状态改变
			    		if(tmp.status.intValue() == TaskStatus.DONE.getValue()) {
				    		AssistantService.getPushManager(mContext).updateScheduleStatus(task.taskId, true);
				    	}
			    	}
			    }
			    
				// clearDelay true, so any pending put-off alert for the task is unregistered.
				closeWin(false, true);
			}

			@Override
			public void showNoteList(Task task) {// 显示留言列表
				ReminderTaskView.getInstance(mContext).stopRing(task.taskId);
				Intent intent = new Intent(mContext, NoteActivity.class);
				intent.putExtra("taskId", task.taskId);
				startActivity(intent);
			}

            @Override
            public void showPerson(Task task) {
                ReminderTaskView.getInstance(mContext).stopRing(task.taskId);
                Intent intent = new Intent(mContext, PartiActivity.class);
                intent.putExtra("taskId", task.taskId);
                startActivity(intent);
            }

            // Address reminders close without any change to the task's status.
            @Override
            public void updateAdressToKonw(Task task) {
                ReminderTaskView.getInstance(mContext).stopRing(task.taskId);
                closeWin(false, true);
            }

			@Override
			public void getUpSleepWhile(Task task,long newtime) {// 稍后提醒 
				// Same path as delayHandler, but the put-off time comes straight from the view.
				mTaskService.registerPutOffRemind(task, newtime);
				ReminderTaskView.getInstance(mContext).stopRing(task.taskId);
				closeWin(false, false);
			}

			@Override
			public void getUpClose(Task task) {
				ReminderTaskView.getInstance(mContext).stopRing(task.taskId);
                // Deletes the stored put-off, then applies the same unchanged-start-time check as
                // updateToKonw, but without the reminder-type filter or the push-service update.
                mTaskService.deletePutOffRemind(task.taskId);
                
				Task tmp = mTaskService.getTaskById(task.taskId);
				if (tmp != null && tmp.startTime != null
						&& task.tmpStartTime == tmp.startTime.longValue()) {
					if (task.startTime != null) {
					    //提醒的开始时间未变，则设置为完成态
						tmp = mTaskService.changeTaskToDone(tmp, task);
						mTaskService.updateTask(tmp);
					}
				}
				closeWin(false, true);
			}
		};
	}

    /**
	 * 关闭详细窗口
	 * 
	 * @param remain
	 */
    public void closeWin(boolean remain, boolean clearDelay) {
        reminderTaskView.removeTaskActivity(currentTaskObj.taskId);
        if (currentTaskObj != null) {
            //任务生成的会有通知，需要删除
            cleanNoticeRemind(currentTaskObj.taskId);
        }
        
        ReminderTaskView.getInstance(mContext).stopRing(currentTaskObj.taskId);
        Message message = new Message();
        message.obj = currentTaskObj.taskId;
        if (remain) {
            message.what = 1;
        } else {
            message.what = 0;
        }
        
        //非地址提醒且只提醒一次时，清除到期时间
        if (currentTaskObj.remind_type != RemindStatus.AddressRemind.getValue()
                && currentTaskObj.repeat.getType() == RepeatEnum.ONCE) {
            currentTaskObj.dueTime = null;
            mTaskService.updateDueTime(currentTaskObj);
        }
        
        if (clearDelay) {
            AlertManager.unRegisterPutOffAlert(mContext, currentTaskObj);
        }

        // The broadcast goes out 500 ms later, separately from the slide-out, which may finish the
        // activity first.
        handler.sendMessageDelayed(message, 500);
        winOut();
    }

    /**
     * 入场动画
     */
    private void winIn() {
        if (isAnimationEnd) {

            // Starts the panel above the screen. For example, with a height of 1920 and a status
            // bar of 75, it slides from -1845 px down to 0.
            TranslateAnimation animation_win_in = new TranslateAnimation(0, 0,
                    -(win_height) + statusBar, 0);
            
            // 设置alpha动画参数
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation_win_in);
            animationSet.addAnimation(alphaAnimation);

            // The set's duration applies to both animations.
            animationSet.setDuration(animation_in_time);
            
            // Delays the fade-in relative to the slide, so the panel moves in before it becomes
            // fully opaque.
            alphaAnimation.setStartOffset(alphal_delay_time);

            // 动画监听事件
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    isAnimationEnd = false;
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    relative_main_view.setVisibility(View.VISIBLE);
                    relative_main_view.clearAnimation();
                    isAnimationEnd = true;
                }
            });

            relative_main_view.startAnimation(animationSet);
        }
    }

    /**
     * 退场动画
     */

    private void winOut() {
        if (!isAnimationEnd) {
            mTaskService.refreshTasks();
            finish();
            return;
        }
        if (isAnimationEnd) {

            // Mirrors winIn, sliding from 0 back to -(win_height) + statusBar while fading out.
            TranslateAnimation animation_win_out = new TranslateAnimation(0, 0, 0,
                    -(win_height) + statusBar);

            // 设置alpha动画参数
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation_win_out);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setDuration(animation_out_time);
            alphaAnimation.setStartOffset(alphal_delay_time);

            // 动画监听事件
            animationSet.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    isAnimationEnd = false;
                }

                public void onAnimationRepeat(Animation animation) {

                }

                // The list is refreshed and the activity finished once the slide-out has ended,
                // after the window is already invisible, or at once by winOut while an animation runs.
                public void onAnimationEnd(Animation animation) {
                    // Hidden before clearAnimation, so that removing the animation does not redraw
                    // the panel at its resting position.
                    relative_main_view.setVisibility(View.INVISIBLE);
                    relative_main_view.clearAnimation();
                    isAnimationEnd = true;
                    mTaskService.refreshTasks();
                    finish();
                }
            });

            relative_main_view.startAnimation(animationSet);
        }
    }
	
	/**
	 * 清除通知栏内容
	 */
    private void cleanNoticeRemind(long taskId) {
        NotificationManager nmManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the task id cast to int; for example, task 42 cancels
        // notification 42, and ids beyond the int range lose their high bits.
        nmManager.cancel((int) taskId);
    }
    
    /**
     * Takes effect on the next onResume of any instance, not only a running one.
     */
    public static void setShowBg(boolean showBg) {
        MainFloatActivity.showBg = showBg;
    }
    
    /**
     * Implemented in initInterface and handed to remind_view.initView; the view passes back the
     * Task it shows, and for getUpSleepWhile also the put-off time that goes to
     * registerPutOffRemind.
     */
    public interface ReminderEvent {
        public void showPutoff(Task task);// 显示延迟面板
        public void updateToKonw(Task task);// 静默闭合
        public void showNoteList(Task task);// 显示留言内容
        public void showPerson(Task task);// 显示参与人
        public void updateAdressToKonw(Task task);// 地址提醒关闭用这个
        public void getUpSleepWhile(Task task,long time);// 稍后提醒
        public void getUpClose(Task task);// 关闭窗口
    }
}
