/*
 * Drives the main reminder screen. It shows the owner's header and the task list, slides the
 * add-type panel open and closed, and turns the stored empty task into a regular, get-up or
 * birthday reminder when a type is picked. On creation, launch extras decide whether one of three
 * server sync chains runs: new user, bound user or re-login. Each chain is a nest of Global calls
 * whose success handlers start the next step, update dialogLoad and record the step in
 * currentLoadDate, while a one-second tick loop on receivehandler abandons a chain whose account
 * step does not answer in time. dialogDiss ends every path, either restoring old data or showing
 * the first-run guide. Broadcast receivers registered in onCreate and removed in onDestroy refresh
 * the header, open tasks, show upgrades and manage a second loading dialog, and the back key
 * closes open states one at a time before a double press exits.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.ImageUtil;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.XFService;
import com.dalbemex.danke.reminder.dialog.ErrorDialog;
import com.dalbemex.danke.reminder.dialog.FirstLoginDialog;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.dialog.MenuDialog;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.Result;
import com.dalbemex.danke.reminder.listener.ShakeDetector;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.XFEntity;
import com.dalbemex.danke.reminder.receiver.AlertManager;
import com.dalbemex.danke.reminder.receiver.AsyncUserinfoFinishReceiver;
import com.dalbemex.danke.reminder.receiver.IAsyncUserinfo;
import com.dalbemex.danke.reminder.receiver.IRefreshUser;
import com.dalbemex.danke.reminder.receiver.RefreshUserinfoReceiver;
import com.dalbemex.danke.reminder.service.DalbemexService;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.MainTaskListView;
import com.dalbemex.danke.reminder.upgrade.Setting_Upgradehandler;
import com.dalbemex.danke.reminder.upgrade.UpgradeService;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.util.ConnectionTools;
import com.dalbemex.danke.reminder.util.DeviceUtil;
import com.dalbemex.danke.reminder.util.DimenUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.PhotoUtil;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;
import com.dalbemex.danke.reminder.util.XFAnalyzeUtils;
import com.dalbemex.danke.reminder.wx.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serves as click listener for its own buttons and as the IAsyncUserinfo and IRefreshUser target
 * handed to the receivers built in registerReceiver, which call back into refreshUser and
 * asyncFinish.
 */
public class MainActivity extends AbstractListActivity implements View.OnClickListener,
        IAsyncUserinfo, IRefreshUser {

    private ImageView add;
    private View add_home;
    /**
     * Milliseconds read from R.integer.main_add_animation_time. Every add-panel slide uses it, and
     * the head and friend clicks wait this long after closing the panel before they navigate.
     */
    private int add_animation_time;

    /**
     * The add-type panel. Its height at animation time is the distance that the list, the add_home
     * overlay and the panel itself move, so a height of 0 would make every slide move nothing.
     */
    private LinearLayout layout_add_choice_type;
    private LinearLayout text_regular_remind;
    private LinearLayout text_get_up_remind;
    private LinearLayout text_birthday_remind;

    /**
     * Made visible when the panel starts opening and hidden again when it finishes closing.
     */
    private ImageView img_add_line;

    private ImageView img_feedback;
    private LinearLayout layout_home;
    private TextView txt_home_account;
    private TextView txt_home_name;
    private ImageView img_home_head;
    private RelativeLayout llayout_head;
    private ImageView user_friend;
    /**
     * Settings menu. The menu key toggles it, and any touch on the bottom bar shows it.
     */
    private MenuDialog dialog;

    private MainTaskListView listview;

    /**
     * Time of the last back press that showed the exit toast. Its start value of 0 makes the first
     * press always show the toast.
     */
    private long exitTime = 0;

    private FriendDBService friendService;
    private TaskService mTaskService;

    private Context mContext;

    private View layout_main_show_bottom;

    private ShakeDetector shakeDetector;
    /**
     * Shakes counted toward the pair that triggers a bulk delete. It is reset after every second
     * shake and whenever a message reaches handler.
     */
    private int count = 0;

    /**
     * Loading dialog for schedule downloads, separate from dialogLoad: the start broadcast shows
     * it, and the end or timeout broadcasts dismiss it.
     */
    private LoadingDialog loadingDialog;

    private String serverId;

    /**
     * False while an add-panel or feedback slide is running. Opening or closing the panel is
     * ignored until it is true again, so repeated taps cannot start overlapping animations.
     */
    private boolean isAnimationEnd = true;

    /**
     * Set by the first schedule-download start broadcast; further start broadcasts then skip
     * showing loadingDialog.
     */
    private boolean isShowInitDialog = false;

    /**
     * Holds initPrepare's answer. True means a sync chain was started in onCreate, so initService
     * is left to the end of that chain.
     */
    private boolean isShowUpdateNotice = false;

    private ArrayList<XFEntity> xfList = new ArrayList<XFEntity>();

    /**
     * Launch flags read by iniDatetParames. They choose which sync chain runs, checked in the
     * order first user, old user, old login.
     */
    private boolean isFirstUser = false;

    private boolean isOldLogin = false;

    private boolean isOldUser = false;

    /**
     * Set when the launch comes after the network came back; onCreate then starts the matching
     * sync chain again through sysDateByNetFromWrongToOk.
     */
    private boolean isNetFromWrongToOk = false;

    /**
     * When true, initPrepare starts no sync at all.
     */
    private boolean isNotLine = false;

    /**
     * Number of one-second timeout ticks the account step may take: the resource value times 60.
     */
    private int overTime = 0;

    /**
     * Static, so isCreated reports the state of the latest instance. It is set in onCreate and
     * onResume and cleared in onPause and onDestroy.
     */
    private static boolean created = false;

    /**
     * Tick counter of the timeout loop. Each sync chain resets it to 1, and receivehandler adds
     * one per second.
     */
    private int timerNum = 1;

    /**
     * Step the sync chain has reached: 1 before the account call answers, 0 after it, then 2, 3, 4
     * and 6 as later steps start, and -1 when nothing is loading or all steps have finished.
     * dialogDiss stores it and uses it to decide whether to restore old data.
     */
    private int currentLoadDate = -1;

    /**
     * Launch intent kept for the first onResume, which acts on its taskId and isAdd extras and
     * then sets it to null.
     */
    Intent initGetIntent = null;

    private IWXAPI api;

    /**
     * Sync progress dialog. initPrepare or sysDateByNetFromWrongToOk creates it before a chain
     * calls showDialog or refreshView, and dialogDiss dismisses it.
     */
    LoadingDialog dialogLoad = null;

    /**
     * Task to scroll to on a later onResume while edit state is on; -1 means none.
     */
    private long currentTaskId = -1;

    /**
     * Backing value for initPrepare's return. It stays false when offline, when isNotLine is set,
     * or when no user flag is set.
     */
    boolean result = false;

    /**
     * True from the start of a sync chain until its account step succeeds or dialogDiss runs. The
     * timeout loop keeps ticking only while it is true, and reads it as "the account step never
     * answered".
     */
    private boolean isShowDialog = true;

    /**
     * True while the views are hidden for a WX hand-off. onKeyDown then restores the views and
     * finishes instead of doing its normal back handling.
     */
    public boolean isFromChat = false;

    private RefreshUserinfoReceiver refreshUserReceiver;

    private AsyncUserinfoFinishReceiver asyncFinishReceiver;
    
    private XFAnalyzeUtils xfUtile;

    /**
     * The steps run in a fixed order: launch flags are read before initPrepare, the database
     * services are created before anything uses them, and the views exist before initData fills
     * the header.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FlurryUtil.onError(this);

        initGetIntent = getIntent();

        isFromChat = false;

        // Marks the activity as created for isCreated; onPause clears this and onResume sets it
        // again.
        created = true;

        // Creates the WX api object that sendMessageToWX sends through.
        registerApp();

        setContentView(R.layout.activity_main);
        mContext = this;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Published so other components can reach this activity through Global; onDestroy sets it
        // back to null.
        Global.getInstance().setMainActivity(this);

        // Must come before initPrepare, because it fills the launch flags and overTime that the
        // sync chains and their timeout read.
        iniDatetParames();

        // True means a sync chain is now running with dialogLoad shown.
        isShowUpdateNotice = initPrepare();

        // Builds a fresh dialogLoad and starts the chain that matches the same user flags, with
        // the loading dialog shown.
        if (isNetFromWrongToOk) {
            sysDateByNetFromWrongToOk(false);
        }

        // Creates friendService, mTaskService and mHandler; deleteWidgetTask, initView and the
        // header code below depend on them.
        initServiceParams();

        // 清理桌面小部件
        mTaskService.deleteWidgetTask();

        // initView must run before initData, because initData's call to initHeadView writes into
        // the header views that initView looks up.
        initView();
        initData();

        // Starts or stops AssistantService right away only when no sync chain was started;
        // otherwise each chain calls initService once its last step succeeds.
        if (!isShowUpdateNotice) {
            if (ConnectionTools.isNetworkAvailable(mContext)) {
                initService();
            }
        }

        // Receivers are registered after the views and services exist, because their callbacks use
        // listview, friendService and loadingDialog.
        registerReceiver();

        /* 通过升级通知进入 */
        if ("com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE".equals(this.getIntent().getAction())) {

            /* 都要移除通知提示 */
            NotificationUtil.removeNotification(mContext, 11534336);

            /* 若允许自动升级,则弹出升级对话框 */
            if (Setting.getUpgradeAuto(mContext)) {
                showUpgradeDialog();
            }
        }
        xfUtile = new XFAnalyzeUtils();
        // DalbemexService is started on every creation, and onDestroy does not stop it.
        Intent service = new Intent(mContext, DalbemexService.class);
    	mContext.startService(service);
        // Starts with no task in edit state; onKeyDown, doAddButtonClick and onResume consult this
        // flag.
        Global.getInstance().setTaskEditState(false);
        //加载完成默认为新建一个事件
        mTaskService.addEmptyTask();
    }

    /**
     * Reads the five launch flags, each defaulting to false when the intent or its extras are
     * missing, plus the layout and timing constants used later.
     */
    private void iniDatetParames() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            isFirstUser = getIntent().getExtras().getBoolean("isFirstUser", false);
            isOldLogin = getIntent().getExtras().getBoolean("isOldLogin", false);
            isOldUser = getIntent().getExtras().getBoolean("isOldUser", false);
            isNetFromWrongToOk = getIntent().getExtras().getBoolean(
                    "isNetFromWrongToOk", false);
            isNotLine = getIntent().getExtras().getBoolean("isNotLine", false);
        }
        // Margin around each guide highlight: 4 dp converted to pixels by DimenUtil.dip2px.
        guideFrameOffset = DimenUtil.dip2px(this, 4);
        statusHeight = ViewUtil.getStatusBarHeight(this);
        add_animation_time = this.getResources().getInteger(R.integer.main_add_animation_time);

        // The resource is multiplied by 60 and the timeout loop ticks once per second, so the
        // resource is in minutes: a value of 2 gives overTime 120.
        overTime = this.getResources().getInteger(R.integer.FirstLoginOverTime);
        overTime = overTime * 60;
    }

    /**
     * 功能提示
     */

    public void firstRunGuide() {
        // Posted with a 10 ms delay, so the guide runs on a later pass of the main loop rather
        // than inside the caller, such as dialogDiss.
        if (Setting.getFirstRunMainOpen(mContext)) {

            Handler showGuide = new Handler();
            showGuide.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showGuideClickOpen();
                }
            }, 10);

        }
    }

    /*
     * 网络恢复正常后重新初始化
     */
    public void isNetFromWrongToOkToInit() {
        // Entry point for when the network comes back: asks the server whether this device is
        // known, then hands over to UserInitActivity.
        isExistsUser();
    }

    /**
     * 判断是否已经绑定过
     */
    private void isExistsUser() {
        // A local dialog, distinct from the dialogLoad field; onPostExecute dismisses it once the
        // answer arrives.
        final LoadingDialog dialogLoad = new LoadingDialog(mContext);
        dialogLoad.showDialog(13);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                DaJsonServiceImpl jsonServiceImpl = new DaJsonServiceImpl();
                // A device counts as registered only when errorCode is 0 and the value is a
                // non-null true; any error or null answer gives false.
                Result<Boolean> resout = jsonServiceImpl.clientIsExists(DeviceUtil
                        .getDeviceId(mContext));
                if (resout.errorCode == 0 && resout.t != null) {
                    if (resout.t.booleanValue()) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Restarts setup in UserInitActivity with the server's answer and finishes this
                // screen, so the main screen is rebuilt from scratch afterward.
                Intent intent = new Intent(mContext, UserInitActivity.class);
                intent.putExtra("isOldUser", result);
                intent.putExtra("isNetFromWrongToOk", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                finish();
                if (dialogLoad != null && dialogLoad.isShowing())
                    dialogLoad.dismiss();
                super.onPostExecute(result);
            };
        }.execute();
    }

     private void showGuideAdd() {
     }

     private void showGuideClickOpen() {
     }

    /*
     * 微信api开始
     */
    public void registerApp() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * 分享后的唯一标示
     */
    public String buildTransaction(final String type) {
        // With type "webpage" the id is "webpage" followed by the digits of the current
        // millisecond count; a null type gives the digits alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * 开始分享
     */
    public void sendMessageToWX(String title, String description) {
        WXWebpageObject webpage = new WXWebpageObject();
        // Shares a link. The page URL comes from R.string.share_webpage_url, the title and
        // description come from the caller, and the thumbnail comes from R.drawable.share_thumb.
        webpage.webpageUrl = mContext.getResources().getString(R.string.share_webpage_url);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_thumb);
        msg.thumbData = Util.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Gives the request an id that is distinct per call, built from the current time.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        api.sendReq(req);
    }

    /*
     * 微信api结束
     */

    /**
     * 来自微信
     */
    public void FromWXToHidenView() {
        // Hides the friend button, add button and bottom bar and disables the head click;
        // isFromChat then makes onKeyDown restore the views and finish.
        isFromChat = true;
        user_friend.setVisibility(View.INVISIBLE);
        add.setVisibility(View.INVISIBLE);
        layout_main_show_bottom.setVisibility(View.INVISIBLE);
        img_home_head.setClickable(false);
    }

    /**
     * 恢复显示
     */
    public void FromWXToShowView() {
        // Undoes FromWXToHidenView. onResume calls it on every path except an active WX hand-off,
        // so the views come back on a normal resume.
        isFromChat = false;
        user_friend.setVisibility(View.VISIBLE);
        add.setVisibility(View.VISIBLE);
        layout_main_show_bottom.setVisibility(View.VISIBLE);
        img_home_head.setClickable(true);
    }

    private int guideFrameOffset;

    /**
     * Status bar height, subtracted from every guide frame's y position.
     */
    private int statusHeight;

    /**
     * Frames the rlayout_show child of the current edit view, padded by guideFrameOffset above and
     * below. Example: a view at window y 500 with height 100, a 72 px status bar and a 12 px
     * offset gives a frame at y 500 - 72 - 12 = 416 with height 100 + 24 = 124. Nothing happens
     * when Global has no current edit view.
     */
    public void showGuideTaskDetail() {
        int[] location = new int[2];
        View view = Global.getInstance().getCurrentEditView();
        if (view != null) {
            view = view.findViewById(R.id.rlayout_show);
            view.getLocationInWindow(location);
            int width = view.getWidth();
            int height = view.getHeight();
            GuideActivity.start(this, width, height + guideFrameOffset * 2, location[0], location[1]
                    - statusHeight - guideFrameOffset, R.drawable.guide_main_detail, false);
            Setting.setAndSetFirstMainDetail(mContext);
        }
    }

    /**
     * Same frame arithmetic as showGuideTaskDetail, aimed at the text_route child, and it marks
     * the route guide as seen in Setting.
     */
    public void showGuideTaskRoute() {
    	int[] location = new int[2];
        View view = Global.getInstance().getCurrentEditView();
        if (view != null) {
            view = view.findViewById(R.id.text_route);
            view.getLocationInWindow(location);
            int width = view.getWidth();
            int height = view.getHeight();
            GuideActivity.start(this, width,height + guideFrameOffset * 2, location[0], location[1]
                    - statusHeight - guideFrameOffset, R.drawable.guide_task_route, false);
            Setting.setFirstRunMainRout(mContext);
        }
    }

    /**
     * Frames the whole edit view rather than a child. It is the only guide started with a request
     * code, so onActivityResult can chain the add guide after it closes.
     */
    public void showGuideClickCloseToDelete() {
        int[] location = new int[2];
       View view = Global.getInstance().getCurrentEditView();
        if (view != null) {

            view.getLocationInWindow(location);
            int requestCode = Global.SHOW_ADD_GUIDE_REQUEST_CODE;
            int width =view.getWidth();
            int height = view.getHeight();
            GuideActivity.start(this, requestCode, width, height + guideFrameOffset * 2,
                    location[0], location[1] - statusHeight - guideFrameOffset, R.drawable.guide_close_to_delete, false);
            Setting.setFirstRunMainCloseToDelete(mContext);
        }
    }

    /**
     * Same frame as close-to-delete but started without a request code, so no follow-up guide is
     * chained.
     */
    public void showGuideClickCloseToFinsh() {
        int[] location = new int[2];
        View view = Global.getInstance().getCurrentEditView();
          if (view != null) {

              view.getLocationInWindow(location);
              int width = view.getWidth();
              int height = view.getHeight();  
              GuideActivity.start(this, width, height + guideFrameOffset * 2, location[0], location[1]
                      - statusHeight - guideFrameOffset, R.drawable.guide_close_to_finish, false);
              Setting.setFirstRunMainCloseToFinsh(mContext);
          }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The switch has only a default branch, so every touch event reaches the superclass
        // unchanged.
        switch (ev.getAction()) {
        default:
        	 return super.dispatchTouchEvent(ev);
        }
    	
    }

    /**
     * 初始化准备
     * 
     * @return true为需要初始化, false为不需要
     */
    private boolean initPrepare() {

        // Offline, or with isNotLine set, no sync starts and false is returned. dialogLoad is
        // created only on the online path, right before one of the sysDate methods calls
        // showDialog on it.
        if (!isNotLine) {
            if (ConnectionTools.isNetworkAvailable(mContext)) {
                dialogLoad = new LoadingDialog(mContext);
                result = true;

                // 判断用户类型
                if (isFirstUser) { // 第一次登陆新建用户
                    sysDateByNewUser(false);
                } else if (isOldUser) // 已经绑定过用户
                {
                    sysDateByOldUser(false);
                } else if (isOldLogin) // 解绑后再次登陆的用户
                {
                    sysDateByOldLogin(false);
                } else {
                    result = false;
                }

            }
        }
        return result;
    }

    /**
     * 网络恢复正常后同步数据
     */
    private void sysDateByNetFromWrongToOk(boolean isRunInBackGround) {

        // Replaces dialogLoad without checking the network; when none of the three user flags is
        // set, no chain starts.
        dialogLoad = new LoadingDialog(mContext);

        // 判断用户类型
        if (isFirstUser) { // 第一次登陆新建用户
            sysDateByNewUser(isRunInBackGround);
        } else if (isOldUser) // 已经绑定过用户
        {
            sysDateByOldUser(isRunInBackGround);
        } else if (isOldLogin) // 解绑后再次登陆的用户
        {
            sysDateByOldLogin(isRunInBackGround);
        }

    }

    /**
     * 同步失败时的处理
     * 
     * @param num 为1时在后台重新同步
     */
    public void sysDateByFail(int num) {
        // num 1 retries the current user's chain in the background with no dialog. Any other value
        // abandons loading: currentLoadDate becomes -1, so dialogDiss neither registers the init
        // alert nor restores old data, and the first-run guide is shown.
        if (num == 1) {
            sysDateByNetFromWrongToOk(true);
        } else {
            currentLoadDate = -1;
            dialogDiss(true);// 延迟数据都不加载
        }
    }

    /**
     * 新用户的数据加载
     */
    private void sysDateByNewUser(boolean isRunInBackGround) {

        // With isRunInBackGround true, the whole chain runs without touching dialogLoad, and
        // failures of the later steps produce no visible reaction.
        if (!isRunInBackGround) {
            dialogLoad.showDialog(1); // 弹出等待框
        }

        // The assistant service stays stopped while data is replaced; initService at the end of
        // the chain, or dialogDiss after an account failure, starts it again.
        Global.getInstance().stopAssistantService(mContext); // 停止服务
        currentLoadDate = 1; // 默认从第一步开始初始化
        // 超时线程开启
        Thread initThread = new Thread(new MyThread());
        initThread.start();
        // Resetting timerNum after starting the thread is enough, because the first tick arrives a
        // second later.
        timerNum = 1;
        isShowDialog = true;
        // 在服务器上新建账号
        Global.getInstance().getAccountInfoFromHttpForCreateNew(mContext, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Global.SUCCESS) {
                    // The account was created, so clearing isShowDialog makes the timeout loop
                    // stop at its next tick.
                    isShowDialog = false;

                    currentLoadDate = 0;
                    // 更新本地账号资料
                    Global.getInstance().syncUserInfoForCreateNew(mContext, new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == Global.SUCCESS) {
                                // Reloads the owner record (MEID) that the profile sync just wrote
                                // and redraws the header with it.
                                Friend me = friendService.getFriendById(FriendDBService.MEID);
                                initHeadView(me);
                                if (!isRunInBackGround) {
                                    dialogLoad.refreshView(4);
                                }
                                // A new user has no friends or tasks to fetch, so this chain jumps
                                // from the profile step straight to holidays (step 4) and
                                // birthdays (step 6).
                                currentLoadDate = 4;
                                Global.getInstance().importHolidy(mContext, new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (msg.what == Global.SUCCESS) {
                                            if (!isRunInBackGround) {
                                                dialogLoad
                                                        .refreshView(6);
                                            }
                                            currentLoadDate = 6;
                                            // 导入生日
                                            Global.getInstance().importBirthday(mContext,
                                                    new Handler() {

                                                        @Override
                                                        public void handleMessage(Message msg) {
                                                            if (msg.what == Global.SUCCESS) {
                                                                // Last step done: temp data is removed, and a
                                                                // foreground run shows the first-login dialog before
                                                                // the loading dialog closes.
                                                                Global.getInstance()
                                                                        .deleteTempData(mContext);
                                                                if (!isRunInBackGround) {
                                                                    FirstLoginDialog dialog = new FirstLoginDialog(
                                                                            mContext,
                                                                            R.layout.first_login_dialog,
                                                                            null, MainActivity.this);
                                                                    dialog.showDialog();
                                                                }
                                                                // Set to -1 before dialogDiss, so a completed load
                                                                // neither registers the init alert nor restores old
                                                                // data.
                                                                currentLoadDate = -1;// 加载完成
                                                                dialogDiss(true);
                                                                initService();
                                                            }
                                                            super.handleMessage(msg);
                                                        }
                                                    });
                                        }
                                        super.handleMessage(msg);
                                    }

                                });
                            } else {
                                // A failed profile sync in the foreground leaves currentLoadDate
                                // at 0, so dialogDiss(true) may register the init alert and shows
                                // the first-run guide without restoring old data.
                                if (!isRunInBackGround) {
                                    dialogDiss(true);
                                }
                            }
                        }
                    });

                } else {

                    // The account step failed in the foreground. currentLoadDate is still 1, so
                    // dialogDiss(false) restores the old data and restarts the service before the
                    // error dialog appears.
                    if (!isRunInBackGround) {
                        dialogDiss(false);
                        ErrorDialog dialog = new ErrorDialog(mContext,
                                R.layout.view_tv_title, null, MainActivity.this, null);
                        if (!dialog.isShowing())
                            dialog.showDialog(3);
                    }
                }
                super.handleMessage(msg);
            }
        });
    }

    /**
     * 老用户的数据加载
     */
    private void sysDateByOldUser(boolean isRunInBackGround) {

        // Same skeleton as sysDateByNewUser, but it fetches the existing account and adds friend
        // sync (step 2) and task sync (step 3) before holidays and birthdays.
        if (!isRunInBackGround) {
            dialogLoad.showDialog(1); // 弹出等待框
        }
        int step = 1;

        Global.getInstance().stopAssistantService(mContext); // 停止服务
        // 超时线程开启
        Thread initThread = new Thread(new MyThread());
        initThread.start();
        timerNum = 1;
        isShowDialog = true;
        currentLoadDate = step;
        // 从服务器获取账号信息
        Global.getInstance().getAccountInfoFromHttpForGetOld(mContext, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Global.SUCCESS) {
                    currentLoadDate = 0;
                    isShowDialog = false;
                    // 更新本地账号资料
                    Global.getInstance().syncUserInfoForGetOld(mContext, new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == Global.SUCCESS) {
                                Friend me = friendService.getFriendById(FriendDBService.MEID);
                                initHeadView(me);
                                if (!isRunInBackGround) {
                                    dialogLoad.refreshView(2);
                                }
                                currentLoadDate = 2;
                                // Friends are synced before tasks, and each step starts only from
                                // the previous step's success message.
                                Global.getInstance().syncFriend(mContext, new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (msg.what == Global.SUCCESS) {
                                            if (!isRunInBackGround) {
                                                dialogLoad.refreshView(3);
                                            }
                                            currentLoadDate = 3;
                                            Global.getInstance().syncTasks(mContext, new Handler() {

                                                @Override
                                                public void handleMessage(Message msg) {
                                                    if (msg.what == Global.SUCCESS) {
                                                        if (!isRunInBackGround) {
                                                            dialogLoad
                                                                    .refreshView(4);
                                                        }
                                                        currentLoadDate = 4;
                                                        Global.getInstance().importHolidy(mContext,
                                                                new Handler() {

                                                                    @Override
                                                                    public void handleMessage(
                                                                            Message msg) {
                                                                        if (msg.what == Global.SUCCESS) {
                                                                            if (!isRunInBackGround) {
                                                                                dialogLoad
                                                                                        .refreshView(6);
                                                                            }
                                                                            currentLoadDate = 6;
                                                                            Global.getInstance()
                                                                                    .importBirthday(
                                                                                            mContext,
                                                                                            new Handler() {

                                                                                                @Override
                                                                                                public void handleMessage(
                                                                                                        Message msg) {
                                                                                                    if (msg.what == Global.SUCCESS) {
                                                                                                        Global.getInstance()
                                                                                                                .deleteTempData(
                                                                                                                        mContext);
                                                                                                        currentLoadDate = -1;
                                                                                                        dialogDiss(true);
                                                                                                        initService();
                                                                                                    }
                                                                                                    super.handleMessage(msg);
                                                                                                }
                                                                                            });
                                                                        }
                                                                        super.handleMessage(msg);
                                                                    }

                                                                });
                                                    } else {
                                                        // A failed task sync in the foreground closes the
                                                        // loading dialog with the guide shown; the data
                                                        // synced so far is kept because currentLoadDate is
                                                        // 3.
                                                        if (!isRunInBackGround) {
                                                            dialogDiss(true);
                                                        }
                                                    }
                                                    super.handleMessage(msg);
                                                }
                                            });
                                        } else {
                                            if (!isRunInBackGround) {
                                                dialogDiss(true);
                                            }
                                        }
                                        super.handleMessage(msg);
                                    }
                                });
                            } else {
                                if (!isRunInBackGround) {
                                    dialogDiss(true);
                                }
                            }
                        }
                    });

                } else {
                    // The account fetch failed in the foreground: currentLoadDate 1 makes
                    // dialogDiss(false) restore the old data before the error dialog.
                    if (!isRunInBackGround) {
                        dialogDiss(false);
                        ErrorDialog dialog = new ErrorDialog(mContext,
                                R.layout.view_tv_title, null, MainActivity.this, null);
                        if (!dialog.isShowing())
                            dialog.showDialog(3);
                    }
                }
                super.handleMessage(msg);
            }
        });
    }

    /**
     * 关闭加载框
     */
    public void dialogDiss(boolean isShowFirstGuide) {
        // Shared end of every sync path, the timeout and sysDateByFail. It reads currentLoadDate
        // as it was left and also clears isShowDialog, which stops the tick loop.
        if (dialogLoad != null && dialogLoad.isShowing()) {
            dialogLoad.dismiss();
        }
        isShowDialog = false;
        // Stores in Setting the step where loading stopped, or -1 after a full load.
        Setting.setIsOverTimeState(mContext, currentLoadDate);
        // An unfinished load registers the init alert, but only when Setting's NetIsOkShowInit
        // option is on.
        if (currentLoadDate != -1) {
            if (Setting.getNetIsOkShowInit(mContext)) {
                AlertManager.registerInitAlert(mContext);// 注册初始化提醒
            }

        }
        // The true path shows the first-run guide and keeps whatever data was loaded. The false
        // path, used after the account step fails, puts back the old data and restarts the service
        // when loading was interrupted.
        if (isShowFirstGuide) {
            firstRunGuide();
        } else {
            if (currentLoadDate != -1) {
                Global.getInstance().restoreOld(mContext);
                initService();
            }
        }
        // The header is redrawn on every path, because the owner record may have changed or been
        // restored.
        Friend me = friendService.getFriendById(FriendDBService.MEID);
        initHeadView(me);
    }

    /**
     * 已经解绑后重新登陆的用户
     */
    private void sysDateByOldLogin(boolean isRunInBackGround) {
        // Chain for a device that was unbound and signs in again. It follows the order of the
        // bound-user chain but advances the dialog to step 2 as soon as the bind fetch succeeds.
        if (!isRunInBackGround) {
            dialogLoad.showDialog(1); // 弹出等待框
        }
        int step = 1;
        Global.getInstance().stopAssistantService(mContext); // 停止服务
        // 超时线程开启
        Thread initThread = new Thread(new MyThread());
        initThread.start();
        timerNum = 1;
        isShowDialog = true;
        currentLoadDate = step;
        // 从服务器获取绑定账号信息
        Global.getInstance().getAccountInfoFromHttpForBind(mContext, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Global.SUCCESS) {
                    if (!isRunInBackGround) {
                        dialogLoad.refreshView(2);
                    }
                    isShowDialog = false;
                    currentLoadDate = 0;
                    // 更新本账号资料
                    Global.getInstance().syncUserInfoForBind(mContext, new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == Global.SUCCESS) {
                                Friend me = friendService.getFriendById(FriendDBService.MEID);
                                initHeadView(me);
                                currentLoadDate = 2;
                                Global.getInstance().syncFriend(mContext, new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (msg.what == Global.SUCCESS) {
                                            if (!isRunInBackGround) {
                                                dialogLoad.refreshView(3);
                                            }
                                            currentLoadDate = 3;
                                            Global.getInstance().syncTasks(mContext, new Handler() {

                                                @Override
                                                public void handleMessage(Message msg) {
                                                    if (msg.what == Global.SUCCESS) {
                                                        if (!isRunInBackGround) {
                                                            dialogLoad
                                                                    .refreshView(4);
                                                        }
                                                        // Resets the timeout counter; this has no effect on
                                                        // ticks unless the loop is still running.
                                                        timerNum = 1;
                                                        currentLoadDate = 4;
                                                        Global.getInstance().importHolidy(mContext,
                                                                new Handler() {

                                                                    @Override
                                                                    public void handleMessage(
                                                                            Message msg) {
                                                                        if (msg.what == Global.SUCCESS) {
                                                                            if (!isRunInBackGround) {
                                                                                dialogLoad
                                                                                        .refreshView(6);
                                                                            }
                                                                            currentLoadDate = 6;
                                                                            Global.getInstance()
                                                                                    .importBirthday(
                                                                                            mContext,
                                                                                            new Handler() {

                                                                                                @Override
                                                                                                public void handleMessage(
                                                                                                        Message msg) {
                                                                                                    if (msg.what == Global.SUCCESS) {
                                                                                                        Global.getInstance()
                                                                                                                .deleteTempData(
                                                                                                                        mContext);
                                                                                                        currentLoadDate = -1;
                                                                                                        dialogDiss(true);
                                                                                                        initService();
                                                                                                    }
                                                                                                    super.handleMessage(msg);
                                                                                                }
                                                                                            });
                                                                        }
                                                                        super.handleMessage(msg);

                                                                    }

                                                                });
                                                    } else {
                                                        if (!isRunInBackGround) {
                                                            dialogDiss(true);
                                                        }
                                                    }
                                                    super.handleMessage(msg);
                                                }
                                            });
                                        } else {
                                            if (!isRunInBackGround) {
                                                dialogDiss(true);
                                            }
                                        }
                                        super.handleMessage(msg);
                                    }
                                });
                            } else {
                                if (!isRunInBackGround) {
                                    dialogDiss(true);
                                }
                            }
                            super.handleMessage(msg);
                        }
                    });

                } else {
                    if (!isRunInBackGround) {
                        // The bind fetch failed in the foreground: the old data is restored via
                        // dialogDiss(false) because currentLoadDate is 1, then the error dialog
                        // shows.
                        dialogDiss(false);
                        ErrorDialog dialog = new ErrorDialog(mContext,
                                R.layout.view_tv_title, null, MainActivity.this, null);
                        if (!dialog.isShowing())
                            dialog.showDialog(3);
                    }
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the FlurryUtil calls in onCreate, onPause and onResume.
        FlurryUtil.onEndSession(this);
    }

    /**
     * A relaunch of this instance cancels the intent's notification and becomes the current
     * intent. initGetIntent is left alone, so onResume does not act on the new intent's taskId or
     * isAdd.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        getNotifioninfo(intent);
        this.setIntent(intent);
    }

    private void getNotifioninfo(Intent intent) {
        // Cancels the notification named by notifyId, but only when the intent also carries a
        // positive taskId; a notifyId of 0 means there is none to cancel.
        long taskId = intent.getLongExtra("taskId", -1);
        int notifyId = intent.getIntExtra("notifyId", 0);
        if (taskId > 0) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notifyId != 0) {
                mNotificationManager.cancel(notifyId);
            }
        }

    }

    /**
     * Registers nine receivers, all on this activity (mContext is this). Each is paired with an
     * unregister in unRegisterReceiver, which onDestroy calls.
     */
    private void registerReceiver() {
        // 异步请求登录情况
        asyncFinishReceiver = new AsyncUserinfoFinishReceiver(MainActivity.this);
        IntentFilter asyncFilter = new IntentFilter();
        asyncFilter.addAction("async_userinfo_finish");
        mContext.registerReceiver(asyncFinishReceiver, asyncFilter);

        // 刷新用户信息
        refreshUserReceiver = new RefreshUserinfoReceiver(MainActivity.this);
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.dalbemex.danke.reminder.INTENT_UPDATE_USERINFO_ENTITY_ACTION");
        mContext.registerReceiver(refreshUserReceiver, refreshFilter);

        mContext.registerReceiver(asyncUserReminderStartReceiver, new IntentFilter(
                "com.dalbemex.danke.reminder.INTENT_ACTION_START_DOWNLOAD_MYSCHEDULE"));
        mContext.registerReceiver(asyncUserReminderEndReceiver, new IntentFilter(
                "com.dalbemex.danke.reminder.INTENT_ACTION_END_DOWNLOAD_MYSCHEDULE"));

        mContext.registerReceiver(synchroReceiver, new IntentFilter(
                "com.dalbemex.danke.reminder.INTENT_ACTION_USER_INFO_CHANGED"));

        // 接收升级提示
        upgradeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                /* 若允许自动升级,则弹出升级对话框 */
                if (Setting.getUpgradeAuto(mContext)) {
                    showUpgradeDialog();
                }
            }

        };
        this.registerReceiver(upgradeReceiver, new IntentFilter(
                "com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE_SHOW_DIALOG"));

        /* 显示选中的任务 */
        this.registerReceiver(openEditTaskReceiver, new IntentFilter("open_clicked_task"));

        this.registerReceiver(openAddtionPanelReceiver, new IntentFilter(
                "com.dalbemex.danke.reminder.INTENT_ACTION_OPEN_ADDTION_PANEL"));

        // 超时广播
        this.registerReceiver(closeLoadingReceiver, new IntentFilter(
                "com.dalbemex.danke.reminder.INTENT_ACTION_LOADING_WAIT_TIMEOUT"));
    }

    private void unRegisterReceiver() {
        // The first two receivers are nulled after unregistering. The others are set by field
        // initialisers, so the only null check that can matter is the one for upgradeReceiver.
        if (refreshUserReceiver != null) {
            this.unregisterReceiver(refreshUserReceiver);
            refreshUserReceiver = null;
        }

        if (asyncFinishReceiver != null) {
            this.unregisterReceiver(asyncFinishReceiver);
            asyncFinishReceiver = null;
        }

        if (asyncUserReminderStartReceiver != null) {
            unregisterReceiver(asyncUserReminderStartReceiver);
        }

        if (asyncUserReminderEndReceiver != null) {
            unregisterReceiver(asyncUserReminderEndReceiver);
        }

        if (upgradeReceiver != null) {
            unregisterReceiver(upgradeReceiver);
        }
        if (openEditTaskReceiver != null) {
            unregisterReceiver(openEditTaskReceiver);
        }

        if (openAddtionPanelReceiver != null) {
            unregisterReceiver(openAddtionPanelReceiver);
        }

        if (closeLoadingReceiver != null) {
            unregisterReceiver(closeLoadingReceiver);
        }

        if (synchroReceiver != null) {
            unregisterReceiver(synchroReceiver);
        }
    }

    @Override
    public void refreshUser(Intent intent) {
        // Re-reads the owner record and redraws the header. The null check covers calls that
        // arrive before initServiceParams has run.
        if (friendService != null) {
            Friend me = friendService.getFriendById(IFriendDBService.MEID);
            initHeadView(me);
        }
    }

    @Override
    public void updateTaskList(boolean flag) {
        updateTaskList(flag, false);
    }

    // 刷新列表
    private void updateTaskList(boolean flag, boolean flag1) {
        if (listview != null) {
            listview.refresh(flag, flag1);
            // A one-shot request from Global: the flag is cleared before resetPosition, so later
            // refreshes keep the scroll position.
            if (Global.getInstance().isMainActivityIsResetPosition()) {
                Global.getInstance().setMainActivityIsResetPosition(false);

                listview.resetPosition();
            }
        }
    }

    @Override
    public void updateRecoveryTaskList(boolean flag) {
    }

    @Override
    public void asyncFinish() {
        // Same header refresh as refreshUser, run when the asynchronous user-info fetch reports
        // completion.
        if (friendService != null) {
            Friend me = friendService.getFriendById(IFriendDBService.MEID);
            initHeadView(me);
        }
    }

    /**
     * Runs an upgrade check whose result is handled by a Setting_Upgradehandler. It is called from
     * the upgrade-notification launch and from the upgrade broadcast, both only when automatic
     * upgrade is enabled.
     */
    private void showUpgradeDialog() {
        UpgradeService upgradeService = new UpgradeService(mContext);

        Setting_Upgradehandler mHandler = new Setting_Upgradehandler(mContext, upgradeService, true);
        upgradeService.setHandler(mHandler);
        upgradeService.checkSettingUpgrade();
    }

    private void initServiceParams() {
        friendService = new FriendDBService(mContext);

        mTaskService = new TaskService(mContext);

        // Cancels the notification the launch intent came from, the same way onNewIntent handles
        // later intents.
        getNotifioninfo(getIntent());

        // Receives what=2 from initHeadView's download thread and sets the bitmap on the main
        // thread, where views may be touched. A null bitmap falls back to the rounded default
        // avatar.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // 图片加载完
                case 2:
                    if (msg.obj != null) {
                        img_home_head.setImageBitmap(ImageUtil
                                .getRoundedCornerBitmap((Bitmap) msg.obj));
                    } else {
                        img_home_head.setImageBitmap(ImageUtil
                                .getRoundedCornerBitmapDefault(BitmapFactory.decodeResource(
                                        getResources(), R.drawable.avatar_default)));
                    }
                    break;
                default:
                    break;
                }

                super.handleMessage(msg);
            }
        };
    }

    private void initHeadView(Friend friend) {
        // A null friend leaves the header as it is.
        if (friend != null) {

            /* user id 和 account联动 */
            serverId = friend.getServerId();
            long contextId = Setting.getServerId(mContext);
            // An empty server id on the record falls back to Setting's id when it is non-zero.
            // Example: Setting holding 1024 shows "(1024)"; with both missing, the no_account_id
            // text appears in the parentheses.
            if (StringUtil.isNullOrEmpty(serverId) && contextId != 0) {
                serverId = contextId + "";
            }
            // 没有账号时显示未注册提示
            if (StringUtil.isNullOrEmpty(serverId)) {
                serverId = getResources().getString(R.string.no_account_id);
            }

            StringBuilder accout = new StringBuilder();
            accout.append("(").append(serverId).append(")");
            txt_home_account.setText(accout);

            /* user name */
            txt_home_name.setText(friend.getName());

            /* user photo */
            if (friend.getPhotoLocal() != null) {
                img_home_head.setImageBitmap(ImageUtil.getRoundedCornerBitmap(BitmapFactory
                        .decodeFile(friend.getPhotoLocal())));
            } else if (friend.getPhotoUri() != null) {
                // Remote photos are fetched off the main thread and handed to mHandler. Errors are
                // printed, and the header keeps its current image.
                Thread t = new Thread() {

                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap = ImageUtil.returnBitmap(friend.getPhotoUri());
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = bitmap;
                            mHandler.sendMessage(msg);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();
            } else {
                Bitmap defaultBitmap = PhotoUtil.getFriendPhotoProLocal(mContext, friend);
                img_home_head.setImageBitmap(ImageUtil.getRoundedCornerBitmapDefault(defaultBitmap));
            }
        }
    }

    /**
     * Builds a detached copy of the header for other code to display. The copy's image view shares
     * the same Drawable object as img_home_head.
     */
    public View copyView() {
        // 由activity生成View

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService("layout_inflater");
        View v = inflater.inflate(R.layout.main_head, null, false);
        // 绑定布局
        ImageView imagePhoto = (ImageView) v.findViewById(R.id.img_home_head);
        TextView textName = (TextView) v.findViewById(R.id.txt_home_name);

        TextView textAccount = (TextView) v.findViewById(R.id.txt_home_account);
        // 拷贝数据
        textName.setText(txt_home_name.getText());
        textAccount.setText(txt_home_account.getText());
        Drawable drawable = img_home_head.getDrawable();
        imagePhoto.setImageDrawable(drawable);

        return v;

    }

    /**
     * A freshly inflated bottom bar; no state is copied into it.
     */
    public View copyBottomView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService("layout_inflater");
        View v = inflater.inflate(R.layout.main_bottom_bar, null, false);
        return v;

    }

    /**
     * Loads xfList in the background, where the empty list from the field initialiser remains
     * until the load finishes. It also draws the header from the owner record, starts the shake
     * detector and, if enabled, shows the status-bar notice.
     */
    private void initData() {
    	
    	new AsyncTask<Void, Void, Long>(){
			protected Long doInBackground(Void... params) {
				xfList = new XFService(mContext).getAllXFNorms();
				return 1l;
			}
			protected void onPostExecute(Long result) {
			};
		}.execute();
    	
        if (friendService == null)
            friendService = new FriendDBService(mContext);

        Friend friend = friendService.getFriendById(IFriendDBService.MEID);

        initHeadView(friend);

        // 监听摇晃手机
        shakeDetector = new ShakeDetector(mContext);
        // Two shakes within a second trigger one bulk delete. A shake at 0 s makes count 1 and
        // schedules a reset at 1 s; a second at 0.5 s makes count 2, sends the broadcast and
        // zeroes count. If the second shake comes at 1.2 s, the reset has already run, so it
        // counts only as 1.
        shakeDetector.registerOnShakeListener(new ShakeDetector.OnShakeListener() {

            @Override
            public void onShake() {
                if (Setting.getShakeCompleteTask(mContext)
                        || Setting.getShakeOverdueTask(mContext)) {
                    count++;

                    if (count % 2 == 0) {
                        // The broadcast that goes out depends on the two shake settings: completed
                        // only, overdue only, or both. With neither set, the outer check skips
                        // counting altogether.
                        if (Setting.getShakeCompleteTask(mContext)
                                && !Setting.getShakeOverdueTask(mContext)) {
                            // 删除完成任务
                            mContext.sendBroadcast(new Intent(
                                    "com.dalbemex.danke.reminder.INTENT_ACTION_DELETE_DONE_TASK"));
                        } else if (!Setting.getShakeCompleteTask(mContext)
                                && Setting.getShakeOverdueTask(mContext)) {
                            // 删除过期任务
                            mContext.sendBroadcast(new Intent(
                                    "com.dalbemex.danke.reminder.INTENT_ACTION_DELETE_OVERDUE_TASK"));
                        } else if (Setting.getShakeCompleteTask(mContext)
                                && Setting.getShakeOverdueTask(mContext)) {
                            // 删除已完成超时任务
                            mContext.sendBroadcast(new Intent(
                                    "com.dalbemex.danke.reminder.INTENT_ACTION_DELETE_DONE_OVERDUE_TASK"));
                        }
                        count = 0;
                    }
                    // Posted after every counted shake; when it arrives, handler zeroes count.
                    handler.sendEmptyMessageDelayed(0, 1000);
                }

            }
        });

        shakeDetector.start();
        if (Setting.getKeepInStatusBar(mContext)) {
            NotificationUtil.showRemindMainNotice(mContext, false);
        }
    }

    /**
     * Overrides dispatchMessage, so any message, whatever its what value, clears the shake
     * counter.
     */
    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            count = 0;
            super.dispatchMessage(msg);
        }

    };

    @Override
    protected void onPause() {
        // Clears the visibility flags before super.onPause; onResume sets both again.
        Global.getInstance().setMainActivityIsShow(false);
        created = false;
        FlurryUtil.onPause(this);
        super.onPause();
    }

    /**
     * Works in two modes. The first resume after onCreate consumes initGetIntent; later resumes
     * restore the views and may scroll to currentTaskId.
     */
    @Override
    protected void onResume() {
        Global.getInstance().setMainActivityIsShow(true);
        if (initGetIntent != null) {
            // Outside a WX hand-off (no WX activity, or its isInWx flag is off), the launch extras
            // are honoured: taskId opens that task in quick edit if it still exists, and isAdd
            // opens the add panel.
            if (Global.getInstance().getWXActivity() == null
                    || !Global.getInstance().getWXActivity().isInWx) {
                // 从微信切换到系统
                FromWXToShowView();
                long taskId = initGetIntent.getLongExtra("taskId", -1);
                boolean isAddFlag = initGetIntent.getBooleanExtra("isAdd", false);
                if (taskId != -1) {
                    Task task = mTaskService.getTaskById(taskId);
                    if (task != null) {
                        boolean exsist = mTaskService.exsistTask(task.taskId);
                        if (exsist) {
                            listview.openQuickEdit(taskId, true);
                        }
                    }
                }

                if (isAddFlag) {
                    showAddTypeAnimation();
                }
            } else {
                // During a hand-off the views stay hidden and isInWx is cleared, so the next
                // resume takes the show path.
                FromWXToHidenView();
                Global.getInstance().getWXActivity().isInWx = false;
            }
            // 初始化状态置为null
            initGetIntent = null;
        } else {
            FromWXToShowView();

            // Scrolls once and then clears currentTaskId.
            if (Global.getInstance().isTaskEdit() && currentTaskId != -1) {
                int position = listview.getTaskPosition(currentTaskId);
                listview.smoothScrollToPosition(position);
                currentTaskId = -1;
            }
        }

        // Runs on every resume. It empties DalbemexService's queue of unpopped tasks and cancels
        // the new-message notification.
        cleanNoticeRemindCount();

        FlurryUtil.onResume(this);

        created = true;
        super.onResume();
    }

    /**
     * Looks up and wires the views. The bottom bar's touch listener uses dialog, which is assigned
     * only at the end, before any touch can reach it.
     */
    private void initView() {
        img_feedback = (ImageView) findViewById(R.id.img_feedback);
        img_feedback.setOnClickListener(this);

        txt_home_account = (TextView) findViewById(R.id.txt_home_account);

        txt_home_name = (TextView) findViewById(R.id.txt_home_name);

        img_home_head = (ImageView) findViewById(R.id.img_home_head);
        img_home_head.setClickable(true);

        // 创建同步loading 对话框
        loadingDialog = new LoadingDialog(mContext);

        llayout_head = (RelativeLayout) findViewById(R.id.llayout_head);

        add_home = findViewById(R.id.add_home);

        layout_add_choice_type = (LinearLayout) findViewById(R.id.layout_add_choice_type);

        text_regular_remind = (LinearLayout) findViewById(R.id.text_regular_remind);
        text_get_up_remind = (LinearLayout) findViewById(R.id.text_get_up_remind);
        text_birthday_remind = (LinearLayout) findViewById(R.id.text_birthday_remind);

        img_add_line = (ImageView) findViewById(R.id.img_add_line);

        text_regular_remind.setOnClickListener(this);
        text_get_up_remind.setOnClickListener(this);
        text_birthday_remind.setOnClickListener(this);

        listview = (MainTaskListView) findViewById(R.id.listview);
        listview.initList();

        // Pull-to-add path. It turns the stored empty task (whose id is kept in Setting) into a
        // regular reminder, pins the list with a bottom margin of -addListBottom and opens the
        // task in quick edit, then marks edit state and add-to-service in Global.
        listview.setOnAddListener(new MainTaskListView.OnAddTaskListener() {

            @Override
            public void onAdd() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.llayout_head);
                layoutParams.bottomMargin = -addListBottom;
                listview.setLayoutParams(layoutParams);
                Task task = mTaskService.getEmptyTaskById(Setting.getEmptyTaskId(mContext));
                updateTaskDate(task, R.id.text_regular_remind);
                if (task != null) {
                    listview.currentTaskAdapter.editId = task.taskId;
                    listview.currentTaskAdapter.setQuickEditId(task.taskId);
                    listview.refreshAdd();
                }
                Global.getInstance().setTaskEditState(true);
                Global.getInstance().setIsAddToService(true);
                listview.onAddComplete();
            }
        });

        // 空白处触摸事件
        add_home.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (layout_add_choice_type.isShown()) {
                    hidenAddTypeAnimation(-1, false);

                }
                return false;
            }

        });

        add = (ImageView) findViewById(R.id.add);
        add.setOnClickListener(this);

        layout_main_show_bottom = findViewById(R.id.layout_main_show_bottom);

        layout_home = (LinearLayout) findViewById(R.id.layout_home);

        user_friend = (ImageView) findViewById(R.id.img_list_friend);
        user_friend.setOnClickListener(this);

        View headbtn = findViewById(R.id.img_home_head);
        headbtn.setOnClickListener(this);
        // Shows the menu on any touch event, not only on a tap, and leaves the event unconsumed.
        layout_main_show_bottom.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                dialog.show();
                FlurryUtil.onEvent(mContext, "Main_ClickSettingBar", null);
                return false;
            }
        });

        dialog = new MenuDialog(mContext, R.layout.menu_dialog, null, R.style.Dialog, this);
    }

    public MainTaskListView returnList() {
        return listview;
    }

    public RelativeLayout returnHead() {
        return llayout_head;
    }

    public View returnBottom() {
        return layout_main_show_bottom;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A menu key-down toggles the menu and is consumed here. A back key-up first hides the
        // feedback panel if it is open. Every event except a menu key-down goes on to the
        // superclass, so a back key-down still reaches onKeyDown.
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            } else {
                dialog.show();
            }

        } else {

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP) {
                View view = this.findViewById(R.id.layout_feedback);
                if (view.getVisibility() == View.VISIBLE) {
                    hideFeedbackView();
                }
            }

            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Closes the add panel. currentClickId names the chosen type, or -1 for none, and isAddTask
     * says whether the empty task becomes that type.
     */
    private void hidenAddTypeAnimation(int currentClickId, boolean isAddTask) {

        if (isAnimationEnd) {

            final int currentClickId_final = currentClickId;

            final boolean isAddTask_final = isAddTask;
            // Looked up before the animation, so the start and end listeners work on the same task
            // object.
            final Task task = mTaskService.getEmptyTaskById(Setting.getEmptyTaskId(mContext));

            // The list and the panel both slide up by the panel's height over add_animation_time,
            // and hideAlpha fades the overlay out alongside them.
            TranslateAnimation list_up = new TranslateAnimation(0, 0, 0,
                    -layout_add_choice_type.getHeight());
            list_up.setDuration(add_animation_time);
            list_up.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationEnd = false;

                    // The type is saved when the slide starts, so the task is already stored when
                    // the end listener opens the editor or BirthdayActivity.
                    if (isAddTask_final) {
                        task.sleepTimeType = Setting.getAutoSleep(mContext);
                        updateTaskDate(task, currentClickId_final);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // View animations only move the drawing, so the final position is applied here
                    // as new layout params, and the animation is cleared to avoid a jump.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.FILL_PARENT);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.llayout_head);

                    if (isAddTask_final && task != null) {

                        Global.getInstance().setTaskEditState(true);
                        Global.getInstance().setIsAddToService(true);
                        // Birthday tasks are edited in BirthdayActivity, so the list returns to
                        // its place between header and bottom bar. Other types stay in the list,
                        // shifted by addListBottom, in quick edit.
                        if (currentClickId_final == R.id.text_birthday_remind) {
                            layoutParams.bottomMargin = 0;
                            layoutParams.addRule(RelativeLayout.ABOVE,
                                    R.id.layout_main_show_bottom);
                            listview.setLayoutParams(layoutParams);

                            Intent intent = new Intent(mContext, BirthdayActivity.class);
                            intent.putExtra("taskId", task.taskId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_from_right,
                                    R.anim.slide_out_to_left);
                        } else {
                            layoutParams.bottomMargin = -addListBottom;
                            listview.setLayoutParams(layoutParams);
                            listview.currentTaskAdapter.editId = task.taskId;
                            listview.currentTaskAdapter.setQuickEditId(task.taskId);
                            listview.refreshAdd();
                        }
                    } else {
                        // A plain close puts the list back between header and bottom bar.
                        layoutParams.bottomMargin = 0;
                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_main_show_bottom);
                        listview.setLayoutParams(layoutParams);
                    }
                    add.setImageResource(R.drawable.main_add_btn);
                    img_add_line.setVisibility(View.GONE);
                    listview.clearAnimation();
                    // Releases the guard only after the layout has settled, so taps during the
                    // slide are ignored.
                    isAnimationEnd = true;
                }

            });

            // The panel slides up by its own height and ends INVISIBLE, which keeps its space in
            // the layout and so keeps a measured height for the next open.
            TranslateAnimation choice_type_up = new TranslateAnimation(0, 0, 0,
                    -layout_add_choice_type.getHeight());
            choice_type_up.setDuration(add_animation_time);
            choice_type_up.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout_add_choice_type.setVisibility(View.INVISIBLE);
                    layout_add_choice_type.clearAnimation();
                }
            });

            hideAlpha();
            listview.startAnimation(list_up);
            layout_add_choice_type.startAnimation(choice_type_up);
        }
    }

    /*
     * 更新task对象
     */
    private void updateTaskDate(Task task, int currentClickId) {
        // A get-up reminder is set for the next 08:00. Example: at 07:30, now becomes 07:30:00 and
        // 08:00 today is kept; at 09:15, 08:00 today is already before now, so a day is added.
        if (currentClickId == R.id.text_get_up_remind) {// 起床提醒
            Calendar ct = Calendar.getInstance();
            ct.set(Calendar.HOUR_OF_DAY, 8);
            ct.set(Calendar.MINUTE, 0);
            ct.set(Calendar.SECOND, 0);
            ct.set(Calendar.MILLISECOND, 0);

            // 判断当前时间
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            // Only seconds are zeroed, so from 08:00:00 on, any non-zero millisecond already puts
            // now after 08:00 and moves the reminder to tomorrow.
            if (ct.before(now)) {// 当前时间已经超过8点，推迟一天
                ct.add(Calendar.DAY_OF_MONTH, 1);
            }
            task.startTime = ct.getTimeInMillis();
            
            task.repeat = new Repeat(RepeatEnum.ONCEPERDAY);
            task.repeat.setRepeatKey(254);
            task.repeat.setIsCustom(true);
            // 早安任务分类
            task.molds = TaskMolds.INVITED.getValue();
            // 标题
            task.subject = mContext.getString(R.string.getup_task_subject);
            // 睡眠方式
            if (task.sleepTimeType == null) {
                task.sleepTimeType = Setting.getAutoSleep(mContext);
            }
            // 日历
            task.categoryId = 8;
            // 图章
            task.stampType = TaskStampType.STAMP;
            task.stampValue = ResourceUtil.getResourceName(mContext, R.drawable.stamp_getup);

        } else if (currentClickId == R.id.text_birthday_remind) { // 生日提醒
            // 标题
            task.subject = " ";
            // 重复
            task.repeat = new Repeat(RepeatEnum.ONCEPERYEAR);
            // 日历
            task.categoryId = 4;
            // 图章
            task.stampType = TaskStampType.STAMP;
            task.stampValue = ResourceUtil.getResourceName(mContext, R.drawable.stamp_birthday);
            // 重要日子
            task.isImportantDay = false;

            // 通过初始化准备赋值；
            initBirthData(task);
            // Birthday tasks carry their date in the solar and lunar fields set by initBirthData,
            // and startTime is null.
            task.startTime = null;

        } else {
            // Any other id, including text_regular_remind, resets the task to a plain one-time
            // reminder with no stamp, no start time and category 1.
            task.subject = " ";
            // 图章
            task.stampType = null;
            task.stampValue = "";
            task.startTime = null;
            task.categoryId = 1;

            task.repeat = new Repeat(RepeatEnum.ONCE);

        }

        task.isNotifyed = true;

        // The creator is the saved server id, or -1 when none is saved (the saved value is 0).
        long cid = Setting.getServerId(mContext);
        if (cid == 0) {
            task.creator = -1L;
        } else {
            task.creator = cid;
        }

        // For every type, notes, attendees and place are cleared and creationTime is set to now,
        // so a reused empty task carries nothing over; the group is set to EDIT before the save.
        task.notes = new ArrayList<>();
        task.attendees = new ArrayList<>();
        task.place = "";
        task.placeLatitude = null;
        task.placeLongitude = null;
        task.creationTime = System.currentTimeMillis();
        task.group = GroupMode.EDIT;

        // 更新task
        mTaskService.updateTask(task);
    }

    /**
     * 生日默认使用当前日期及对应农历
     */
    private void initBirthData(Task task) {

        // Calendar.MONTH counts from 0, so March reads as 2 and is stored as solarMonth 3; the
        // lunar conversion receives the same 1-based month.
        Calendar solar_calendar = Calendar.getInstance();
        int year_s = solar_calendar.get(Calendar.YEAR);
        int month_s = solar_calendar.get(Calendar.MONTH);
        int day_s = solar_calendar.get(Calendar.DAY_OF_MONTH);

        task.solarYear = year_s;
        task.solarMonth = month_s + 1;
        task.solarDay = day_s;

        ChineseCalendar.LunarCal lundar_calendar = ChineseCalendar
                .sCalendarSolarToLundar(year_s, month_s + 1, day_s);

        task.lunarYear = lundar_calendar.year;
        task.lunarMonth = lundar_calendar.month;
        task.lunarDay = lundar_calendar.day;

        // Defaults to the solar calendar, with the birthday not ignored.
        task.birthIgnore = false;
        task.isLunar = false;
    }

    private void doAddButtonClick() {
        // A tap on the add button toggles the panel.
        if (layout_add_choice_type.isShown()) {
            hidenAddTypeAnimation(-1, false);
        } else {
            // An open edit is closed first, the same way a tap elsewhere would close it, and the
            // panel opens only after R.integer.main_close_edit_delay milliseconds.
            if (Global.getInstance().isTaskEdit()) {
                listview.currentTaskAdapter
                        .clickOtherView(listview.currentTaskAdapter.isClickEdit);
                int time = mContext.getResources().getInteger(R.integer.main_close_edit_delay);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showAddTypeAnimation();
                    }
                }, time);
            } else {
                showAddTypeAnimation();
            }
        }
        FlurryUtil.onEvent(mContext, "Main_ClickAddReminder", null);
    }

    private void showAddTypeAnimation() {
        if (isAnimationEnd) {
            // The list moves down by the panel height while the panel slides in from minus its
            // height to its place, and showAlpha fades the overlay in.
            TranslateAnimation list_down = new TranslateAnimation(0, 0, 0,
                    layout_add_choice_type.getHeight());
            list_down.setDuration(add_animation_time);
            list_down.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    img_add_line.setVisibility(View.VISIBLE);
                    add.setImageResource(R.drawable.main_add_btn_open);
                    isAnimationEnd = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.FILL_PARENT);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_add_choice_type);
                    // At the end, the list sits below the panel with a bottom margin of minus the
                    // panel height, so it keeps its size and extends below the screen. With a 300
                    // px panel, its top moves down 300 and its bottom margin is -300.
                    layoutParams.bottomMargin = -layout_add_choice_type.getHeight();
                    listview.setLayoutParams(layoutParams);
                    listview.clearAnimation();
                    isAnimationEnd = true;
                }

            });

            TranslateAnimation choice_type_down = new TranslateAnimation(0, 0,
                    -layout_add_choice_type.getHeight(), 0);
            choice_type_down.setDuration(add_animation_time);
            choice_type_down.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    layout_add_choice_type.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout_add_choice_type.clearAnimation();
                }
            });

            showAlpha();
            listview.startAnimation(list_down);
            layout_add_choice_type.startAnimation(choice_type_down);
        }
    }

    /**
     * Fades in and shifts the add_home overlay together with the list. At the end, the overlay is
     * laid out below the panel with a bottom margin of -2 × the panel height, which is -600 for a
     * 300 px panel.
     */
    private void showAlpha() {
        TranslateAnimation list_down = new TranslateAnimation(0, 0, 0,
                layout_add_choice_type.getHeight());
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(list_down);
        set.addAnimation(alpha);
        set.setDuration(add_animation_time);
        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                add_home.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_add_choice_type);
                layoutParams.bottomMargin = -layout_add_choice_type.getHeight() * 2;
                add_home.setLayoutParams(layoutParams);
                add_home.clearAnimation();
            }
        });
        add_home.startAnimation(set);
    }

    /**
     * Reverses showAlpha: fades and shifts the overlay up, then lays it back below the header and
     * sets it to GONE so it no longer receives touches.
     */
    private void hideAlpha() {
        TranslateAnimation list_up = new TranslateAnimation(0, 0, 0,
                -layout_add_choice_type.getHeight());
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(list_up);
        set.addAnimation(alpha);
        set.setDuration(add_animation_time);
        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.llayout_head);
                add_home.setLayoutParams(layoutParams);
                add_home.clearAnimation();
                add_home.setVisibility(View.GONE);
            }
        });
        add_home.startAnimation(set);
    }

    /**
     * 已注册用户根据在线设置启动或停止助手服务
     */
    private void initService() {
        // Devices without a saved server id (0 or less) are left alone; otherwise the saved online
        // state decides whether AssistantService runs or is stopped.
        if (Setting.getServerId(mContext) > 0) {
            boolean isSaveLineState = Setting.getIsOnLine(mContext);
            Intent service = new Intent(mContext, AssistantService.class);
            if (!isSaveLineState) {
                mContext.stopService(service);
            } else {
                mContext.startService(service);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.img_feedback:
            hideFeedbackView();
            break;
        case R.id.img_home_head:
            // When the panel is open it is closed first, and navigation waits add_animation_time
            // so the slide finishes before the new screen appears.
            if (layout_add_choice_type.isShown()) {
                hidenAddTypeAnimation(-1, false);
                Handler initHandler = new Handler();
                initHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        intentToUserinfo();

                    }
                }, add_animation_time);

            } else {
                intentToUserinfo();
            }
            FlurryUtil.onEvent(mContext, "Main_ClickPersonalInfoBtn", null);
            break;
        case R.id.text_regular_remind:
            hidenAddTypeAnimation(R.id.text_regular_remind, true);
            break;
        case R.id.text_get_up_remind:
            hidenAddTypeAnimation(R.id.text_get_up_remind, true);
            // Flags the get-up add in Global after starting the close animation; the task itself
            // is saved when that animation starts.
            Global.getInstance().setGetupIsAdd(true);
            break;
        case R.id.text_birthday_remind:
            hidenAddTypeAnimation(R.id.text_birthday_remind, true);
            break;
        case R.id.img_list_friend:
            if (layout_add_choice_type.isShown()) {
                hidenAddTypeAnimation(-1, false);
                Handler initHandler = new Handler();
                initHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        intentToUserFriend();
                    }
                }, add_animation_time);
            } else {
                intentToUserFriend();
            }
            break;
        case R.id.add:
            doAddButtonClick();
            break;
        }

    }

    /**
     * Places the list between header and bottom bar and pulls its bottom down by the given number
     * of pixels; bottom 120 gives a bottom margin of -120.
     */
    public void pullListView(int bottom) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.llayout_head);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_main_show_bottom);
        layoutParams.bottomMargin = -bottom;
        listview.setLayoutParams(layoutParams);
    }

    /**
     * 跳转到用户信息界面
     */
    public void intentToUserinfo() {
        Intent intent_head = new Intent();

        intent_head.setClass(mContext, UserInfoActivity.class);
        startActivity(intent_head);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * 跳转到多人界面
     */
    private void intentToUserFriend() {
        Intent intent_user = new Intent();
        intent_user.setClass(mContext, UserFriendActivity.class);
        startActivity(intent_user);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the close-to-delete guide is started with this code. When it returns,
        // getAndSetFirstRunMainAdd decides whether the add guide follows.
        if (requestCode == Global.SHOW_ADD_GUIDE_REQUEST_CODE) {
            if (Setting.getAndSetFirstRunMainAdd(mContext)) {
                showGuideAdd();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on a background thread only to post the first tick. The 1 s wait and every later tick
     * happen on receivehandler, which was created on the main thread.
     */
    public class MyThread implements Runnable// 超时计时线程
    {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            receivehandler.sendMessageDelayed(message, 1000);
        }
    }

    /**
     * 处理超时重加载程序
     */
    final Handler receivehandler = new Handler() {

        @Override
        public void handleMessage(Message msg) { // 更新UI 内容
            // Each what=1 message adds one to timerNum. Below overTime, the loop reposts itself
            // only while isShowDialog is true, so it stops once the account step answers. With
            // overTime 120 and timerNum reset to 1, the limit is reached on the 119th tick, about
            // 119 s after the chain starts.
            switch (msg.what) {
            case 1:
                timerNum++;

                if (timerNum >= overTime) {

                    // Read before dialogDiss, which clears isShowDialog; true means the account
                    // step never answered.
                    boolean timedOut = isShowDialog;
                    dialogDiss(true);

                    if (timedOut) {

                        // On a real timeout, old local data is restored, the service is restarted
                        // and an error dialog is shown, with a separate variant when isFirstUser
                        // is set.
                        Global.getInstance().restoreOld(mContext);
                        initService();
                        ErrorDialog dialog = new ErrorDialog(mContext, R.layout.view_tv_title, null,
                                null, null);
                        if (!dialog.isShowing()) {
                            if (isFirstUser) {
                                dialog.showDialog(0);
                            } else {
                                dialog.showDialog(1);
                            }
                        }

                    }
                    break;
                } else {
                    if (isShowDialog) {
                        Message message = new Message();
                        message.what = 1;
                        receivehandler.sendMessageDelayed(message, 1000);
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shows loadingDialog only if no earlier start broadcast has done so; isShowInitDialog stays
     * true afterward.
     */
    private BroadcastReceiver asyncUserReminderStartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContext, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.dalbemex.danke.reminder.INTENT_ACTION_START_DOWNLOAD_MYSCHEDULE")) {
                // 启动同步loading 对话框
                if (!isShowInitDialog) {
                    isShowInitDialog = true;
                    loadingDialog.showDialog(0);
                }
            }
        }

    };

    private BroadcastReceiver upgradeReceiver;

    private BroadcastReceiver openEditTaskReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("open_clicked_task")) {
                long taskId = intent.getLongExtra("taskId", -1);
                // Opens the given task in quick edit; a broadcast without a taskId extra is
                // ignored.
                if (taskId != -1) {
                    listview.openQuickEdit(taskId, true);
                }
            }

        }
    };

    private BroadcastReceiver openAddtionPanelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalbemex.danke.reminder.INTENT_ACTION_OPEN_ADDTION_PANEL")) {
                showAddTypeAnimation();
            }

        }
    };

    /**
     * On the timeout broadcast, dismisses loadingDialog if it is showing; unlike the end receiver,
     * it does not request a task-notice refresh.
     */
    private BroadcastReceiver closeLoadingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }

    };

    /**
     * Dismisses loadingDialog and then asks for task notices to be refreshed. mContext here is the
     * activity field, because the parameter is named mContexts.
     */
    private BroadcastReceiver asyncUserReminderEndReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContexts, Intent mIntent) {

            String action = mIntent.getAction();
            if (action.equals("com.dalbemex.danke.reminder.INTENT_ACTION_END_DOWNLOAD_MYSCHEDULE")) {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                // 通知刷新任务提醒
                mContext.sendBroadcast(new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_REFRESH_TASK_NOTICE"));

            }
        }
    };

    public void finshActivity() {
        this.finish();

    }

    /**
     * Leaves list edit mode by clearing the list's edit id and refreshing it.
     */
    private void setEditState() {
        listview.setEditId(-1);
        listview.refresh(false, false);
    }

    private BroadcastReceiver synchroReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalbemex.danke.reminder.INTENT_ACTION_USER_INFO_CHANGED")) {
                // Redraws the header when user info changes; setUserInfo skips the redraw when
                // there is no owner record.
                setUserInfo();
            }
        }
    };

    /**
     * 设置用户信息
     */
    private void setUserInfo() {
        Friend me = friendService.getFriendById(FriendDBService.MEID);
        if (me != null) {
            initHeadView(me);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key-down is consumed in stages, and the first match wins: save an open edit,
        // close the add panel, hide the large picture, clear a list edit id, and only then the
        // double-press exit. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isFromChat == false) {
                if (Global.getInstance().isTaskEdit()) {
                    // 模拟点击保存按钮逻辑
                    listview.currentTaskAdapter
                            .clickOtherView(listview.currentTaskAdapter.isClickEdit);
                } else if (layout_add_choice_type.isShown()) {
                    // 收起添加类型面板
                    hidenAddTypeAnimation(-1, false);
                } else if (layout_home.getVisibility() == View.VISIBLE) {
                    // 隐藏查看大头像
                    listview.hidenPicDetail();
                } else {
                    if (listview.getEditId() != -1) {
                        setEditState();
                    } else {
                        return twoGoBackExit();
                    }
                }
            } else {
                // After a WX hand-off, back restores the views and closes the activity directly.
                FromWXToShowView();
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private boolean twoGoBackExit() {
        // Two presses within 2000 ms exit. A press at time t shows the toast and stores t; a press
        // at t+1500 finishes, while one at t+2500 shows the toast again and restarts the window.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(mContext, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {// 退出系统
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate set up: the receivers, the shake detector and Global's reference
        // to this activity.
        unRegisterReceiver();
        if (shakeDetector != null)
            shakeDetector.stop();
        isFromChat = false;
        created = false;
        xfUtile.clearDate();
        Global.getInstance().setMainActivity(null);
        // Moves second-run guide markers that are at 1 on to 2.
        if(Setting.getSecondRunMainCloseToFinsh(mContext) == 1)
        {
            Setting.setSecondRunMainCloseToFinsh(mContext, 2);
        }
        if(Setting.getSecondRunMainOpen(mContext) == 1)
        {
            Setting.setSecondRunMainOpen(mContext,2);
        }
        super.onDestroy();
    }

    /**
     * True between onCreate or onResume and the next onPause or onDestroy.
     */
    public static boolean isCreated() {
        return created;
    }

    /**
     * 隐藏反馈页面
     */
    private void hideFeedbackView() {
        DisplayMetrics metric = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Slides the feedback panel right by the full screen width over 400 ms and then hides it.
        // It shares isAnimationEnd with the add panel, so the panel cannot be toggled while this
        // slide runs.
        int width = metric.widthPixels;

        TranslateAnimation animation_back = new TranslateAnimation(0, width, 0, 0);
        animation_back.setDuration(400);
        final View view = this.findViewById(R.id.layout_feedback);
        animation_back.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationEnd = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
                isAnimationEnd = true;
            }
        });
        view.startAnimation(animation_back);

    }

    private void cleanNoticeRemindCount() {
        // 新消息消失的时候清掉缓存中的列表
        DalbemexService.cleanUnPoptaskQueue();
        NotificationManager noticeNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        noticeNotificationManager.cancel(111102);
    }
}
