/*
 * A floating quick-add screen that creates a reminder task from typed or spoken text. On start it
 * lays out the panel, creates an empty placeholder task on a background thread, and loads a list
 * of time phrases. In voice mode it opens the speech dialog first and slides the panel in only
 * once the dialog's show callback fires; otherwise the panel slides in at once. Recognized speech
 * is matched against the phrase list to find a time and repeat type, which are written to the
 * placeholder task; the date picker can also supply a time. Saving fills in the task's subject and
 * group, writes it back and slides the panel out, which finishes the activity.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.XFService;
import com.dalbemex.danke.reminder.dialog.DalbemexRecognizer;
import com.dalbemex.danke.reminder.dialog.DalbemexRecognizer.IDalbemexRecognizerListener;
import com.dalbemex.danke.reminder.dialog.DalbemexRecognizer.RecognizeType;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.XFDate;
import com.dalbemex.danke.reminder.model.XFEntity;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.XFAnalyzeUtils;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class WidgetFloatActivity extends Activity implements OnClickListener,
        OnTouchListener {

    /**
     * Screen height in pixels; it sets the panel's top margin and the vertical travel of both
     * slide animations.
     */
    private int win_height;
    /**
     * Status bar height in pixels, subtracted from the slide travel so the panel moves by the
     * screen height less the bar.
     */
    private int statusBar;
    private Context mContext;
    private View animation_view, linear_time_setting, linear_time_content,
            linear_remind_save, main_view;
    private EditText edit_voice;
    private ImageView clear_edit_text;
    private TextView time_setting, txt_show_time, save_data;
    private ImageView time_has_set;
    /**
     * Placeholder task stored by initsaveTask on a background thread; it is null until that
     * finishes, and onClick ignores every tap while it is null.
     */
    private Task mTask;
    private TaskService taskService;
    /**
     * Raw recognized text with full stops removed; the speech dialog reads it through speechInfo,
     * and onEnd checks it.
     */
    private String initContent;
    /**
     * Recognized text after each matching phrase has been handled by utils; this is the text put
     * into the edit box.
     */
    private String content;
    /**
     * Chosen reminder time in milliseconds; from speech, 0 means no time was found, and from the
     * picker, -1 means none was chosen.
     */
    private long settingTime;
    private XFAnalyzeUtils utils;
    /**
     * Request code for AlarmDatePickerActivity, checked again in onActivityResult.
     */
    private final int WIDGET_REQUEST_CODE = 0;
    /**
     * Taken from the launching intent's "isVoice" extra; it picks between the speech-first flow
     * and the typing flow.
     */
    private boolean isVoice = false;
    /**
     * Read only in winOut, where true makes the task list refresh before the activity finishes.
     */
    private boolean isSaved = false;
    /**
     * Time phrases from XFService; the name of each entry is searched for in the recognized text.
     */
    private ArrayList<XFEntity> xfList = new ArrayList<XFEntity>();

    private int animation_last_time;
    private int alphal_delay_time;
    /**
     * Cleared when a slide animation starts and set again when it ends; winIn and winOut do
     * nothing while it is false, so two slides never overlap.
     */
    private boolean isAnimationEnd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initparam must run before initView, because initView needs win_height for the top
        // margin, and initView before initData, which attaches listeners to the views it finds.
        // utils is assigned after initData, so only callbacks that run after onCreate returns can
        // use it.
        setContentView(R.layout.activity_widget);
        mContext = this;
        initparam();
        initView();
        initData();
        utils = new XFAnalyzeUtils();
        super.onCreate(savedInstanceState);
    }

    /**
     * Registers this activity with the Global singleton and reads the screen size and animation
     * timings.
     */
    private void initparam() {
        Global.getInstance().setWidgetFloatActivity(this);
        statusBar = Setting.getStatusBarHeight(mContext);
        win_height = Setting.getScreenHeight(mContext);
        animation_last_time = getResources().getInteger(
                R.integer.activity_exit_anim_type1_last_time);
        alphal_delay_time = getResources().getInteger(
                R.integer.activity_exit_anim_type1_alpha_delay);
    }

    private void initView() {
        isVoice = getIntent().getBooleanExtra("isVoice", false);
        animation_view = findViewById(R.id.animation_view);
        main_view = findViewById(R.id.main_view);
        LayoutParams layoutParams = (LayoutParams) main_view.getLayoutParams();
        // Example: on a screen 1920 pixels high the panel sits 288 pixels below the top.
        layoutParams.topMargin = (int) (win_height * 0.15);
        main_view.setLayoutParams(layoutParams);

        linear_time_content = findViewById(R.id.linear_time_content);
        linear_time_setting = findViewById(R.id.linear_time_setting);
        linear_remind_save = findViewById(R.id.linear_remind_save);

        time_setting = (TextView) findViewById(R.id.time_setting);
        save_data = (TextView) findViewById(R.id.save_data);

        edit_voice = (EditText) findViewById(R.id.edit_voice);
        clear_edit_text = (ImageView) findViewById(R.id.clear_edit_text);
        txt_show_time = (TextView) findViewById(R.id.txt_show_time);
        time_has_set = (ImageView) findViewById(R.id.time_has_set);

        // In voice mode the panel stays hidden until the speech dialog calls back through
        // showHandler.
        if (isVoice) {
            animation_view.setVisibility(View.INVISIBLE);
        } else {
            animation_view.setVisibility(View.VISIBLE);
        }

        edit_voice.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The clear button is shown only while the box holds at least one character.
                if (s.length() > 0) {
                    clear_edit_text.setVisibility(View.VISIBLE);
                } else {
                    clear_edit_text.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initData() {
        taskService = new TaskService(mContext);

        // Both buttons get click and touch listeners; the clear icon gets only a click listener.
        linear_time_setting.setOnClickListener(this);
        linear_remind_save.setOnClickListener(this);

        clear_edit_text.setOnClickListener(this);
        linear_time_setting.setOnTouchListener(this);
        linear_remind_save.setOnTouchListener(this);

        // The speech dialog or the slide-in starts before the placeholder task exists, so taps
        // that arrive before initsaveTask finishes reach onClick's null check and are dropped.
        if (isVoice) {
            showVoiceDialog();
        } else {
            winIn();
        }

        // The placeholder subject is a single space; saveRemind later replaces it with the typed
        // text.
        initsaveTask(" ");

        xfList = new XFService(mContext).getAllXFNorms();
    }

    /**
     * Shakes the given view to show that the input is empty.
     */
    private void animationNull(View v) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        v.startAnimation(shake);
    }

    @Override
    public void onBackPressed() {
        // While the panel is visible, back slides it out and that finishes the activity; in voice
        // mode before the panel appears, the default back handling applies.
        if (animation_view.getVisibility() == View.VISIBLE) {
            winOut();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Slides the panel down from above while fading it in. Example: with a screen 1920 high and a
     * bar 72 high, the panel starts at -1848 and moves to 0. Both parts last animation_last_time,
     * and the fade starts alphal_delay_time later. When the slide ends, the soft keyboard opens on
     * the edit box.
     */
    private void winIn() {
        if (isAnimationEnd) {
            TranslateAnimation animation_win_in = new TranslateAnimation(0, 0,
                    -win_height + statusBar, 0);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation_win_in);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setDuration(animation_last_time);
            alphaAnimation.setStartOffset(alphal_delay_time);
            // Made visible before the animation starts, because in voice mode it was left
            // invisible.
            animation_view.setVisibility(View.VISIBLE);
            animationSet.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationEnd = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showSoftInput();
                    animation_view.clearAnimation();
                    isAnimationEnd = true;
                }
            });
            animation_view.startAnimation(animationSet);
        }
    }

    /**
     * Mirrors winIn: the panel slides up by the same distance and fades out, then it is hidden,
     * the task list may be refreshed, and the activity finishes.
     */
    private void winOut() {
        if (isAnimationEnd) {
            TranslateAnimation animation_win_out = new TranslateAnimation(0, 0,
                    0, -win_height + statusBar);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation_win_out);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setDuration(animation_last_time);
            alphaAnimation.setStartOffset(alphal_delay_time);

            animationSet.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationEnd = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animation_view.setVisibility(View.INVISIBLE);
                    animation_view.clearAnimation();

                    if (isSaved) {
                        TaskService.refreshTasks(mContext);
                    }
                    isAnimationEnd = true;
                    WidgetFloatActivity.this.finish();

                }
            });
            animation_view.startAnimation(animationSet);
        }

    }

    /**
     * Hands three callbacks to DalbemexRecognizer: closing or cancelling finishes the activity
     * after 500 ms through handler, the show callback slides the panel in after 500 ms through
     * showHandler, and speechInfo passes the current recognized text back to the dialog.
     */
    public void showVoiceDialog() {
        DalbemexRecognizer.showSpeechDialogWithAnimation(mContext,
                new ClosedialogUpdate() {
                    @Override
                    public void coseSupper() {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                }, new VoiceValiateUpdate() {
                    @Override
                    public void showSupser() {
                        showHandler.sendEmptyMessageDelayed(1, 500);
                    }

                    @Override
                    public String speechInfo() {
                        return initContent;
                    }
                }, RecognizeType.sms,
                new IDalbemexRecognizerListener() {

                    // Collects text across result batches and is reset only after the last batch,
                    // so initContent and content hold everything heard so far.
                    StringBuilder sb = new StringBuilder();

                    @Override
                    public void onResults(ArrayList<RecognizerResult> resultList,
                            boolean isLast) {
                        // Each batch starts the time parse over: initContent is emptied, utils is
                        // cleared and a fresh XFDate collects the parts that are found.
                        initContent = "";
                        utils.clearDate();
                        XFDate date = new XFDate();
                        if (resultList.size() > 0) {
                            // only the first result is used
                            for (RecognizerResult recognizerResult : resultList) {
                                if (recognizerResult.text != null) {
                                    sb.append(recognizerResult.text.replaceAll(
                                            "。", ""));
                                    initContent = sb.toString();
                                    content = sb.toString();

                                    // Each phrase found in content is handed to utils, which fills
                                    // date; content is then replaced by utils.returnContent(), so
                                    // later phrases are matched against the updated text.
                                    for (XFEntity xf : xfList) {
                                        if (StringUtil
                                                .isNotNullOrEmpty(content)) {
                                            if (content.contains(xf.name)) {
                                                utils.changeToTimeByString(mContext,
                                                        content, xf, date);
                                                content = utils.returnContent();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // returnTime turns the collected parts into milliseconds; a result of
                            // 0, or isTimeOut set, leaves the task and the time row unchanged.
                            settingTime = utils.returnTime(date, mContext,
                                    content);
                            if (settingTime != 0 && !utils.isTimeOut) {
                                txt_show_time.clearAnimation();
                                txt_show_time.setVisibility(View.VISIBLE);
                                if (mTask != null) {
                                    // Start and due time are set to the same value. The repeat
                                    // type comes from the first flag set, checked in the order
                                    // year, day, month, week; with no flag the existing type
                                    // stays.
                                    mTask.startTime = mTask.dueTime = settingTime;
                                    if (mTask.repeat == null) {
                                        mTask.repeat = new Repeat();
                                    }
                                    if (date.isEveryYear) {
                                        mTask.repeat.setType(RepeatEnum.ONCEPERYEAR);
                                    } else if (date.isEveryDay) {
                                        mTask.repeat.setType(RepeatEnum.ONCEPERDAY);
                                    } else if (date.isEveryMonth) {
                                        mTask.repeat.setType(RepeatEnum.ONCEPERMONTH);
                                    } else if (date.isEveryWeek) {
                                        mTask.repeat.setType(RepeatEnum.ONCEPERWEEK);
                                    }
                                    // The task is written at once, so the spoken time is stored
                                    // before the user taps save.
                                    taskService.updateTask(mTask);
                                    txt_show_time.setTag(mTask.taskId);
                                    String time = TaskUtil.getTaskTimeStr(
                                            settingTime, mContext);
                                    txt_show_time.setText(time);
                                    linear_time_content
                                            .setVisibility(View.VISIBLE);
                                }
                                time_has_set
                                        .setBackgroundResource(R.drawable.repeat_icon_off);

                            }
                            // The edit box receives the processed text even when no time was
                            // found.
                            edit_voice.setText(content);
                        }

                        if (isLast) {
                            sb = new StringBuilder();
                        }
                    }

                    @Override
                    public boolean onEnd(SpeechError arg1) {
                        // Reports success to the recognizer only when some text was heard and no
                        // time-out was flagged.
                        return StringUtil.isNotNullOrEmpty(initContent)
                                && !utils.isTimeOut;
                    }

                    @Override
                    public void onCancle() {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                });

    }

    // 关闭完成
    private Handler handler = new Handler() {
        // Every message, whatever its contents, finishes the activity before normal dispatch.
        @Override
        public void dispatchMessage(Message msg) {
            WidgetFloatActivity.this.finish();
            super.dispatchMessage(msg);
        }
    };

    private Handler showHandler = new Handler() {
        // Every message slides the panel in; winIn ignores it while a slide is running.
        @Override
        public void dispatchMessage(Message msg) {
            winIn();
            super.dispatchMessage(msg);
        }
    };

    /**
     * Called by the speech dialog when it closes; here it schedules the finish.
     */
    public interface ClosedialogUpdate {
        public void coseSupper();
    }

    /**
     * Lets the speech dialog bring up the panel and read back the current recognized text.
     */
    public interface VoiceValiateUpdate {
        public void showSupser();

        public String speechInfo();
    }

    @Override
    public void onClick(View v) {
        // All taps are ignored until the placeholder task exists.
        if (mTask == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.clear_edit_text:
                edit_voice.setText("");
                clear_edit_text.setVisibility(View.INVISIBLE);
                break;
            case R.id.linear_time_setting:
                hideSoftInput();
                Intent intent = new Intent(mContext,
                        AlarmDatePickerActivity.class);
                // The picker opens only for a task with a real id; it receives that id and the
                // widget flag, and its result comes back under WIDGET_REQUEST_CODE.
                if (mTask != null && mTask.taskId != -1) {
                    intent.putExtra("taskId", mTask.taskId);
                    intent.putExtra("widget", true);
                    startActivityForResult(intent, WIDGET_REQUEST_CODE);
                    overridePendingTransition(R.anim.zooming_in,
                            R.anim.zooming_out);
                }
                break;
            case R.id.linear_remind_save:
                String inputText = edit_voice.getText().toString().trim();
                // Input that is empty after trimming shakes the box and keeps the panel open;
                // otherwise the task is saved and the panel slides out.
                if (StringUtil.isNullOrEmpty(inputText)) {
                    animationNull(edit_voice);
                } else {
                    saveRemind(inputText);
                    winOut();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the display is updated here from the picker's "saveTime" extra, defaulting to -1
        // when missing; mTask itself is not changed.
        if (requestCode == WIDGET_REQUEST_CODE && resultCode == RESULT_OK) {
            settingTime = data.getLongExtra("saveTime", -1);
            if (settingTime != -1) {
                txt_show_time.clearAnimation();
                txt_show_time.setVisibility(View.VISIBLE);
                if (mTask != null) {
                    txt_show_time.setTag(mTask.taskId);
                    String time = TaskUtil.getTaskTimeStr(settingTime, mContext);
                    txt_show_time.setText(time);
                    linear_time_content.setVisibility(View.VISIBLE);
                }
                // The icon switches to repeat_icon_off whenever a time is shown; clearTime
                // switches it back.
                time_has_set.setBackgroundResource(R.drawable.repeat_icon_off);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveRemind(String inputText) {
        // Reloads the task by id from TaskService, replacing the copy in memory, before the
        // subject, group and category are written over it.
        mTask = taskService.getEmptyTaskById(mTask.taskId, true, true);
        if (mTask != null) {
            mTask.subject = inputText;
            // A task with no repeat type yet is saved as a one-time reminder.
            if (mTask.repeat.getType() == null) {
                mTask.repeat.setType(RepeatEnum.ONCE);
            }
            mTask.group = GroupMode.TODAY;
            mTask.categoryId = 1;
            mTask.isNotifyed = true;
            taskService.updateTask(mTask);

            taskService.refreshTasks();
            // The task is added to the assistant service's schedule only when a nonzero server id
            // is stored.
            if (Setting.getServerId(mContext) != null
                    && Setting.getServerId(mContext) != 0) {
                AssistantService.getPushManager(mContext).addSchedule(
                        mTask.taskId);
            }
            hideSoftInput();
        }
    }

    /**
     * Builds the placeholder off the main thread with empty notes and attendee lists, group EDIT,
     * status UNCHECKED, category 6 and mold INVITED. The creator is the stored server id, or -1
     * when that id is 0. The task returned by addTask becomes mTask, and its id is placed as the
     * tag of the time row.
     */
    private void initsaveTask(final String title) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Task task = new Task();
                if (task.notes == null) {
                    task.notes = new ArrayList<>();
                }
                if (task.attendees == null) {
                    task.attendees = new ArrayList<>();
                }
                task.subject = title;
                long cid = Setting.getServerId(mContext);
                if (cid == 0) {
                    task.creator = -1L;
                } else {
                    task.creator = cid;
                }
                task.group = GroupMode.EDIT;
                task.status = TaskStatus.UNCHECKED.getValue();
                task.categoryId = 6;
                task.isNotifyed = true;
                task.molds = TaskMolds.INVITED.getValue();
                mTask = taskService.addTask(task);
                txt_show_time.setTag(mTask.taskId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();

    }

    /**
     * Undoes the time display: empties the text, hides the time row and restores the
     * repeat_icon_on icon.
     */
    public void clearTime() {
        txt_show_time.setText("");
        linear_time_content.setVisibility(View.GONE);
        time_has_set.setBackgroundResource(R.drawable.repeat_icon_on);
    }

    private void showSoftInput() {
        InputMethodManagerUtil.showSoftInput(mContext, edit_voice);
    }

    private void hideSoftInput() {
        InputMethodManagerUtil.hidenSoftInput(mContext, edit_voice);
    }

    /**
     * Turns a button's text and icon white on press and back to black with the default icon on
     * release. It returns false so the click listener still receives the tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.linear_time_setting:
                        time_setting.setTextColor(Color.WHITE);
                        time_setting
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_widget_calendar_white, 0,
                                        0, 0);
                        break;
                    case R.id.linear_remind_save:
                        save_data.setTextColor(Color.WHITE);
                        save_data
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_widget_check_white, 0, 0,
                                        0);
                        break;
                    default:
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (v.getId()) {
                    case R.id.linear_time_setting:
                        time_setting.setTextColor(Color.BLACK);
                        time_setting
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_widget_calendar_default,
                                        0, 0, 0);
                        break;
                    case R.id.linear_remind_save:
                        save_data.setTextColor(Color.BLACK);
                        save_data
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_widget_check_default, 0,
                                        0, 0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

}
