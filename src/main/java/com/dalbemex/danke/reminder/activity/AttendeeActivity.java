/*
 * Lets the user pick which friends and phone contacts take part in one task, and saves that
 * choice. onCreate loads the task named by the intent's taskId. It then seeds the friend id list,
 * the contact-to-phone map and each friend's stored status from the database, and builds two pager
 * pages through createFragment that share those collections. Every selection change, from a page
 * or from the bottom strip of chosen people, runs refreshAdapter, which resizes the strip and
 * calls handleData to rebuild the attendee list. The back key, the back view and a rightward swipe
 * on the friends page all call finshAnimation, which saves through handleData(true), sets a result
 * and closes.
 */
package com.dalbemex.danke.reminder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.InvitedAttendeeAdapter;
import com.dalbemex.danke.reminder.common.ImageUtil;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.RemindContactService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.contact.ContactEntity;
import com.dalbemex.danke.reminder.contact.ContactHelper;
import com.dalbemex.danke.reminder.enums.AttendeeStatus;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.RemindContact;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.MyHorizontalScrollView;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gets mViewPager, initFragment and isCanUseSim from BaseAttendeeActivity, and supplies the
 * pager's pages to it through createFragment.
 */
public class AttendeeActivity extends BaseAttendeeActivity {
    private View bottom_view;
    private Context mContext;

    private View contact_linear;
    private TextView friend_textView;

    private ImageView select_friend;
    private ImageView select_contact;
    private ImageView select_contact_num;
    private List<Attendee> attendees;
    private View friend_linear;

    private View home_back;

    private ImageView select_friend_num;

    private ImageView img_hor_line;

    private TextView contact_TextView;
    private Task event;
    private AttendeeService attendeeService;
    private TaskService taskService;

    /**
     * 已选好友
     */
    private GridView gridview_selected;
    private InvitedAttendeeAdapter selectAtendeeAdapter;
    private AttendeeFriendFragment attendeeFriendFragment;
    private AttendeeContactsFragment attendeeContactsFragment;
    /**
     * Ids of the selected friends, in the order they were added. refreshAdapter counts each entry
     * as one strip column.
     */
    private final List<Integer> selectedFriendIdList = new ArrayList<Integer>();
    /**
     * Maps each selected contact id to the phone ids chosen for it. An empty set means the contact
     * is selected without a number, and refreshSelectCotact later adds the contact's first phone.
     * Badges and strip width count contacts, not numbers.
     */
    private final Map<Long, Set<Long>> selectedContactIdList = new HashMap<Long, Set<Long>>();

    private IFriendDBService mFriendDBService;
    /**
     * Friend id to stored attendee status value, loaded once by initStatus, so handleData can give
     * rebuilt friend attendees their status back.
     */
    private final Map<Integer, Integer> selectedStatus = new HashMap<Integer, Integer>();

    /**
     * Contact id to address-book contact, filled by refreshSelectCotact and handed to the strip
     * adapter.
     */
    private final Map<Long, ContactEntity> contactMap = new HashMap<Long, ContactEntity>();
    private final Map<Long, ContactEntity.PhoneEntity> phoneMap = new HashMap<Long, ContactEntity.PhoneEntity>();
    /**
     * Phone number to contact name for each selected number that still exists in the address book.
     * It is rebuilt on every handleData call and read on save to write one reminder entry per
     * number. Two selected contacts sharing a number give one entry, holding the name written
     * last.
     */
    private final Map<String, String> tempContact = new HashMap<String, String>();
    /**
     * Pixel size of one strip item from R.dimen.friend_item_size. It is used for the column width,
     * the total strip width and the slide distance of both strip animations.
     */
    private int friend_selected_item_size;
    /**
     * Set once the swipe gesture has triggered saving, so later move events don't save and finish
     * again. Nothing resets it.
     */
    private boolean isScroll;
    private MyHorizontalScrollView horizontal_view;
    private int screen_width;
    /**
     * Touch-down position, kept by dispatchTouchEvent to measure the swipe.
     */
    private float downX = 0;
    private float downY = 0;
    private int touchSlop = 0;
    private List<ContactEntity> contactList;
    private ContactHelper contactHelper;
    /**
     * Only logs when the message-sent broadcast arrives. It is registered in initParam and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver sentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalbemex.danke.reminder.activity.AttendeeActivity.MSG_HAS_SENT")) {
                Log.i("msg", "message has sent!");
            }
        }
    };

    /**
     * 刷新已选人员条目的方式
     */
    private final int ADDPEOPLE = 2730;
    private final int DELPEOPLE = 3003;
    private final int DATAPEOPLE = 3276;


    /**
     * Implemented in initData; the strip adapter gets it so the attendee a user removes from the
     * strip is also dropped from the selection.
     */
    public interface RefreshFragment {
        void refreshFragementData(Attendee obj);
    }

    /**
     * Implementations in createFragment update one badge and pass the int straight to
     * refreshAdapter, so it must be ADDPEOPLE, DELPEOPLE or DATAPEOPLE to have any show or hide
     * effect.
     */
    public interface RefreshSelectedAtendee {
        void refreshAttendee(int refresh);
    }

    /**
     * initParam must run before initData, because it fills the selection collections that decide
     * the start page and strip size. When the task is missing, the receiver is never registered,
     * and onDestroy relies on that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored: they hold this activity's selection and callbacks, so the pager
        // creates them again through createFragment.
        super.onCreate(null);
        setContentView(R.layout.attendee_main);
        mContext = this;
        taskService = new TaskService(mContext);
        // 获取传递过来的任务
        long taskId = getIntent().getLongExtra("taskId", -1);
        event = taskService.getTaskById(taskId, true, true);
        // With no taskId extra the id is -1. A null task ends the activity before any setup.
        if (event == null) {
            // 任务不存在，直接finish
            finish();
        } else {
            initParam(taskId);
            initView();
            initData();
        }
    }


    /**
     * Builds a pager page by class name and hands it this activity's selection collections plus a
     * callback that refreshes one badge and the strip. Keeping the fragment in a field lets the
     * strip's remove callback in initData tell that page to reload. Any other tag gets null.
     */
    @Override
    public Fragment createFragment(String fragmentTag) {
        if (fragmentTag.equals(AttendeeFriendFragment.class.getName())) {
            // 初始化已选好友 已经选择的id
            attendeeFriendFragment = new AttendeeFriendFragment(selectedFriendIdList, selectedStatus, new RefreshSelectedAtendee() {
                @Override
                public void refreshAttendee(int type) {
                    refreshFriendNum();
                    refreshAdapter(type);
                }
            });
            return attendeeFriendFragment;
        } else if (fragmentTag.equals(AttendeeContactsFragment.class.getName())) {
            // 初始化已选联系人
            attendeeContactsFragment = new AttendeeContactsFragment(selectedContactIdList, new RefreshSelectedAtendee() {
                @Override
                public void refreshAttendee(int type) {
                    refreshContactNum();
                    refreshAdapter(type);
                }
            });
            return attendeeContactsFragment;
        }
        return null;
    }

    /************************初始化参数、数据		  ****************************************/

    private void initParam(long id) {

        // initStatus loads the stored attendees and friend statuses, and parseTaskData fills the
        // selection from the task's own attendee list. Both finish before initView and initData
        // run.
        attendeeService = new AttendeeService(mContext);
        mFriendDBService = new FriendDBService(mContext);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        // 初始化好友状态
        initStatus(id);
        // 封装选中人员数据
        parseTaskData();
        isScroll = false;
        display.getMetrics(dm);
        // Width of one pager page in pixels, used as the scroll offset of the second page.
        screen_width = dm.widthPixels;
        registerReceiver(sentReceiver,
                new IntentFilter("com.dalbemex.danke.reminder.activity.AttendeeActivity.MSG_HAS_SENT"));
        friend_selected_item_size = this.getResources().getDimensionPixelSize(R.dimen.friend_item_size);
    }

    private void initData() {
        // 没有选择好友但选择了联系人时显示联系人列表，否则显示好友列表
        if (selectedFriendIdList.size() == 0 && selectedContactIdList.size() > 0) {
            selectView(1);
            mViewPager.scrollTo(screen_width, 0);
            mViewPager.setCurrentItem(1);
        } else {
            selectView(0);
            mViewPager.scrollTo(0, 0);
            mViewPager.setCurrentItem(0);
        }
        // 初始化已选人员
        selectAtendeeAdapter = new InvitedAttendeeAdapter(mContext, contactMap, new RefreshFragment() {
            @Override
            public void refreshFragementData(Attendee obj) {
                // Removing a friend drops its id; removing a contact drops the contact with all
                // its numbers. The matching page reloads and its badge updates, then the list is
                // rebuilt and the strip slides out if it is now empty.
                if (obj.type == AttendeeType.FRIEND) {
                    selectedFriendIdList.remove(obj.friend.getId());
                    attendeeFriendFragment.refreshData();
                    refreshFriendNum();
                } else {
                    selectedContactIdList.remove(obj.contactId);
                    attendeeContactsFragment.refreshData();
                    refreshContactNum();
                }
                handleData(false);
                refreshAdapter(DELPEOPLE);
            }
        }, attendees, friend_selected_item_size);
        gridview_selected.setAdapter(selectAtendeeAdapter);
        showSelectNum();
        // DATAPEOPLE sets the strip's visibility directly, without animation, to match the loaded
        // selection.
        refreshAdapter(DATAPEOPLE);
    }

/************************初始化参数、数据		**********************************************************************/

    /**
     * 初始化界面
     */
    protected void initView() {
        initFragment();
        home_back = findViewById(R.id.home_back);
        friend_linear = findViewById(R.id.friend_linear);
        contact_linear = findViewById(R.id.contact_linear);
        img_hor_line = (ImageView) findViewById(R.id.img_hor_line);
        friend_textView = (TextView) findViewById(R.id.friend_textView);
        select_friend = (ImageView) findViewById(R.id.select_friend);
        select_contact = (ImageView) findViewById(R.id.select_contact);
        bottom_view = (View) findViewById(R.id.bottom_view);
        horizontal_view = (MyHorizontalScrollView) findViewById(R.id.horizontal_view);
        gridview_selected = (GridView) findViewById(R.id.gridview_selected);
        // The contacts tab, its divider line and its indicator appear only when isCanUseSim
        // returns true.
        if (isCanUseSim()) {
            contact_linear.setVisibility(View.VISIBLE);
            img_hor_line.setVisibility(View.VISIBLE);
            select_contact.setVisibility(View.VISIBLE);
        } else {
            contact_linear.setVisibility(View.GONE);
            img_hor_line.setVisibility(View.GONE);
            select_contact.setVisibility(View.GONE);
        }
        contact_TextView = (TextView) findViewById(R.id.contact_TextView);
        select_friend_num = (ImageView) findViewById(R.id.select_friend_num);
        select_contact_num = (ImageView) findViewById(R.id.select_contact_num);
        home_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finshAnimation();
            }
        });
        // Each tab switches only when the other page is showing. scrollTo moves the pager by hand
        // before setCurrentItem, using screen_width for the second page.
        friend_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() == 1) {
                    selectView(0);
                    mViewPager.scrollTo(0, 0);
                    mViewPager.setCurrentItem(0);
                }
            }
        });
        contact_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() == 0) {
                    selectView(1);
                    mViewPager.scrollTo(screen_width, 0);
                    mViewPager.setCurrentItem(1);
                }
            }
        });
        // Keeps the tab colors in step when the user swipes between pages.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int pagerIndex) {
                selectView(pagerIndex);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Resizes the strip to the number of selected friends plus selected contacts, then shows or
     * hides it. DATAPEOPLE sets visibility at once, ADDPEOPLE slides the strip in only when the
     * count has just become 1, and DELPEOPLE slides it out only at 0. Example: with one friend
     * selected, adding a contact with ADDPEOPLE gives size 2 and no animation, since the strip is
     * already shown.
     */
    private void refreshAdapter(int flag) {
        int size = selectedFriendIdList.size() + selectedContactIdList.size();
        createAdapterView(size);
        switch (flag) {
            case DATAPEOPLE: // 从数据库查询出来,并选好人员
                if (size == 0) {
                    bottom_view.setVisibility(View.GONE);
                } else {
                    bottom_view.setVisibility(View.VISIBLE);
                }
                break;
            case ADDPEOPLE: // 添加人员
                if (size == 1) {
                    animationToShow();
                }
                break;
            case DELPEOPLE: // 删除人员
                if (size == 0) {
                    animationToHide();
                }
                break;
            default:
                break;
        }
    }

    private void refreshSelectCotact() {
        // Reads the whole address book on each call and indexes contacts and phones by their ids
        // in contactMap and phoneMap.
        contactHelper = ContactHelper.getInstance(mContext);
        contactList = contactHelper.initContacts();
        ContactEntity.PhoneEntity phoneEntity = null;
        for (ContactEntity entity : contactList) {
            List<ContactEntity.PhoneEntity> phoneList = entity.getPhones();
            for (ContactEntity.PhoneEntity phone : phoneList) {
                phoneMap.put((long) phone.getId(), phone);
            }
            contactMap.put((long) entity.getId(), entity);
        }
        Set<Long> selectContactIds = selectedContactIdList.keySet();
        ContactEntity entity = null;
        Set<Long> phoneIds = null;
        // tempContact is rebuilt from nothing, so deselected contacts lose their numbers. Contacts
        // no longer in the address book are skipped.
        tempContact.clear();
        for (Long cid : selectContactIds) {
            entity = contactMap.get(cid);
            // 已从通讯录删除的联系人跳过
            if (entity != null) {
                phoneIds = selectedContactIdList.get(cid);
                // A contact selected without a number gets its first phone added to its set here,
                // which changes the selection itself. Example: contact 5 with an empty set and
                // phones [id 11] ends with set {11} and one tempContact entry for phone 11's
                // number.
                if (phoneIds.size() == 0) {
                    ContactEntity.PhoneEntity pe = entity.getPhones().get(0);
                    phoneIds.add((long) pe.getId());
                    tempContact.put(pe.getNumber(), entity.getName());
                    continue;
                }
                // Selected phone ids that are no longer in the address book are skipped.
                for (Long pid : phoneIds) {
                    if (phoneMap.containsKey(pid)) {
                        phoneEntity = phoneMap.get(pid);
                        tempContact.put(phoneEntity.getNumber(), entity.getName());
                    }
                }
            }
        }
    }

    /**
     * Lays the grid out as one row with one column per selected person and 4 px gaps. Example:
     * item size 60 and 3 people give width (60 + 4) * 3 = 192 and 3 columns.
     */
    private void createAdapterView(int size) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (friend_selected_item_size + 4) * size, friend_selected_item_size);
        gridview_selected.setLayoutParams(params);
        gridview_selected.setColumnWidth(friend_selected_item_size);
        gridview_selected.setHorizontalSpacing(4);
        gridview_selected.setStretchMode(GridView.NO_STRETCH);
        gridview_selected.setNumColumns(size);
        // Rebuilds attendees before notifyDataSetChanged so the adapter draws the current
        // selection.
        handleData(false);
        selectAtendeeAdapter.notifyDataSetChanged();

    }

    /**
     * Slides the strip down by one item height over 300 ms. Visibility becomes GONE when the
     * animation starts, and clearAnimation at the end removes the finished animation from the
     * view.
     */
    private void animationToHide() {
        TranslateAnimation hiddenAction = new TranslateAnimation(0, 0, 0, friend_selected_item_size);
        hiddenAction.setDuration(300);
        hiddenAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bottom_view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottom_view.clearAnimation();
            }
        });
        bottom_view.startAnimation(hiddenAction);
    }

    /**
     * Mirror of animationToHide: makes the strip visible, then slides it up over 300 ms from one
     * item height below into its place.
     */
    private void animationToShow() {
        TranslateAnimation hiddenAction = new TranslateAnimation(0, 0, friend_selected_item_size, 0);
        hiddenAction.setDuration(300);
        hiddenAction.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                bottom_view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                bottom_view.clearAnimation();
            }
        });
        bottom_view.startAnimation(hiddenAction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // touchSlop comes from ViewConfiguration on every event and is in screen-scaled pixels.
        touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a rightward move counts: horizontal travel of at least touchSlop, vertical
                // drift within touchSlop, on the friends page, with the strip's scroll view not
                // scrolling. Example with touchSlop 16: down at (100, 200) and move to (120, 210)
                // give dx 20 ≥ 16 and |dy| 10 ≤ 16, so the activity saves and closes. A leftward
                // move gives a negative dx and never triggers.
                if (ev.getX() - downX >= touchSlop && Math.abs(ev.getY() - downY) <= touchSlop) {
                    if (!isScroll && !horizontal_view.isScroll() && mViewPager.getCurrentItem() == 0) {
                        isScroll = true;
                        finshAnimation();
                    }
                }
                break;
        }
        // Every event is still passed on, so the pages and the strip get their touches.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Creates the phone set for a contact seen for the first time. A null phone id selects the
     * contact with no number and leaves the set empty.
     */
    private void addContactToSelectIds(Long cid, Long phoneNumberId) {
        Set<Long> pid_list = selectedContactIdList.get(cid);
        if (pid_list == null) {
            pid_list = new HashSet<Long>();
            selectedContactIdList.put(cid, pid_list);
        }
        if (phoneNumberId != null) pid_list.add(phoneNumberId);
    }

    /**
     * Friend attendees add their friend id. Both contact types merge into one entry per contact
     * id, so two attendees of one contact give one key holding both phone ids. A null attendee
     * list leaves the selection empty.
     */
    private void parseTaskData() {
        if (event.attendees != null) {
            for (Attendee obj : event.attendees) {
                if (obj.type.getValue() == AttendeeType.FRIEND.getValue()) {
                    selectedFriendIdList.add(obj.friend.getId());
                } else if (obj.type == AttendeeType.CONTACT || obj.type == AttendeeType.CONTACT_PHONENUMBER) {
                    addContactToSelectIds(obj.contactId, obj.phoneId);
                }
            }
        }
    }

    /**
     * 保存并返回
     */
    private void finshAnimation() {
        // Saves first, then reports through the savePeople extra whether anyone is selected, with
        // a toast when someone is. The result code passed is Global.SET_PEOPLE_REQUEST_CODE. The
        // back key, the back view and the swipe all close through here.
        handleData(true);
        Intent intent_time = new Intent();
        if (selectedFriendIdList != null && selectedFriendIdList.size() > 0) {
            intent_time.putExtra("savePeople", true);
            Toast.makeText(mContext, R.string.remind_toast_attend, Toast.LENGTH_SHORT).show();
        } else if (selectedContactIdList != null && selectedContactIdList.size() > 0) {
            intent_time.putExtra("savePeople", true);
            Toast.makeText(mContext, R.string.remind_toast_attend, Toast.LENGTH_SHORT).show();
        } else {
            intent_time.putExtra("savePeople", false);
        }
        setResult(Global.SET_PEOPLE_REQUEST_CODE, intent_time);
        FlurryUtil.onEvent(mContext, "PartnerSetting_ClickSaveBtn", null);
        this.finish();
        this.overridePendingTransition(R.anim.shrink_from_center, R.anim.zoom_exit_right);
    }

    /**
     * 初始化选择好友状态
     */
    private void initStatus(long id) {
        // Stored attendees of the task. This same list object becomes the strip's data and is
        // cleared and refilled in place by handleData. Only attendees with a friend record a
        // status.
        attendees = new AttendeeService(mContext).getAttendeeByTaskId(event.taskId, false);
        for (Attendee attendeeObj : attendees) {
            if (attendeeObj.friend != null) {
                selectedStatus.put(attendeeObj.friend.getId(), attendeeObj.status.getValue());
            }
        }
        // ReminderManager.updateToOld runs only for a positive task id.
        if (id > 0) {
            ReminderManager.updateToOld(AttendeeActivity.this, id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only when the task was found, so event != null tells whether
        // to unregister it.
        if (event != null) {
            unregisterReceiver(sentReceiver);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Saving happens on the release of the back key, and the event still goes on to super
        // afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()) {
            finshAnimation();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 处理最终数据
     */
    private void handleData(boolean isSave) {
        // Rebuilds attendees from the current selection in place, so anyone holding the list sees
        // the new entries. Friends become FRIEND attendees, with their stored status when one
        // exists, and each contact phone becomes a CONTACT_PHONENUMBER attendee. With isSave false
        // it stops after refreshing tempContact.
        attendees.clear();
        if (selectedFriendIdList != null) {
            for (Integer fid : selectedFriendIdList) {
                Attendee obj = new Attendee();
                obj.type = AttendeeType.FRIEND;
                obj.friend = mFriendDBService.getFriendById(fid);
                if (obj.friend != null) {
                    obj.name = obj.friend.getName();
                }
                if (selectedStatus.containsKey(fid)) {
                    AttendeeStatus attendeeStatus = AttendeeStatus.getAttendeeStatus(selectedStatus.get(fid));
                    obj.status = attendeeStatus;
                }
                attendees.add(obj);
            }
        }
        if (selectedContactIdList != null) {
            Set<Long> cids = selectedContactIdList.keySet();
            // A contact whose set is still empty gives no attendee in this pass.
            // refreshSelectCotact below adds its first phone, so the next pass includes it.
            for (Long cid : cids) {
                Set<Long> pids = selectedContactIdList.get(cid);
                for (Long pid : pids) {
                    Attendee obj = new Attendee();
                    obj.type = AttendeeType.CONTACT_PHONENUMBER;
                    obj.contactId = cid;
                    obj.phoneId = pid;
                    String name = ContactHelper.getInstance(mContext).getContactNameByContactId(obj.contactId);
                    obj.name = name;
                    attendees.add(obj);
                }
            }

        }
        // Must follow the list rebuild so that tempContact, read below, matches the current
        // selection.
        refreshSelectCotact();
        if (isSave) {
            // Builds one RemindContact per selected number, all with the same text. The text is
            // the task subject, then start date and time, place and numbered notes when each is
            // present, wrapped in the invite message with the name of friend
            // IFriendDBService.MEID, or an empty name when that name is empty.
            if (tempContact != null && tempContact.size() > 0) {
                List<RemindContact> mList = new ArrayList<RemindContact>();
                Set<Map.Entry<String, String>> entrys = tempContact.entrySet();
                for (Map.Entry<String, String> entry : entrys) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.remind_msg_task, event.subject));
                    if (event.startTime != null){
                        //时间：2014年6月12日 8:30
                        String begingTime=getDateStr(event.startTime)+" "+getTimeStr(event.startTime);
                        sb.append(getString(R.string.remind_msg_date, begingTime));
                    }
                    if (StringUtil.isNotNullOrEmpty(event.place)) {
                        //地点：北京市
                        sb.append(getString(R.string.remind_msg_place, event.place));
                    }
                    if(StringUtil.isNotNullOrEmpty(getNotes(event.notes))){
                        sb.append(getString(R.string.remind_msg_notes, getNotes(event.notes)));
                    }
                    // 创建者的名字
                    String creatorName = new FriendDBService(mContext).getFriendById(IFriendDBService.MEID).getName();
                    RemindContact obj = new RemindContact();
                    obj.remind_contact_name = entry.getValue();
                    obj.remind_contact_phone = entry.getKey();
                    if(StringUtil.isNotNullOrEmpty(creatorName)) {
                        obj.remind_contact_content = getResources().getString(R.string.invite_msg_body_for_contact, creatorName,sb.toString());
                    }else {
                        obj.remind_contact_content = getResources().getString(R.string.invite_msg_body_for_contact, "",sb.toString());
                    }
                    obj.remind_task_id = event.taskId;
                    mList.add(obj);
                }
                // With no numbers selected, the task's stored reminder contacts are deleted;
                // otherwise replaceContact gets the new list for the task.
                if(mList.size() > 0){
                    RemindContactService.replaceContact(mList, mContext, event.taskId);
                }
            } else {
                // 需要把该表中该条任务联系人删除掉
                RemindContactService.deleteByTaskId(mContext, event.taskId);
            }
            // 需要更新到内存中、数据库中
            event.attendees = attendees;
            // The in-memory task gets the same list object that is written here for the task id.
            attendeeService.createOrUpdateAttendee(event.taskId, attendees);
            // A task with categoryId 2 is switched to 1, saved and sent to the push manager as a
            // new schedule. Any other task sends only a partner change. Both pushes need a stored
            // server id that is neither null nor 0.
            if (event.categoryId == 2) {
                event.categoryId = 1;
                taskService.updateTask(event);
                if (Setting.getServerId(mContext) != null && Setting.getServerId(mContext) != 0) {
                    AssistantService.getPushManager(this).addSchedule(event.taskId);
                }
            } else {
                if (Setting.getServerId(mContext) != null && Setting.getServerId(mContext) != 0) {
                    AssistantService.getPushManager(this).changePartner(event.taskId);
                }
            }
            // 刷新任务
            taskService.refreshTasks();

            // The invite hint shows only when at least one phone number is in the saved selection.
            if (tempContact != null && tempContact.size() > 0) {
                // 当参与人中包含手机联系人时,要显示提示语
                Toast toast = Toast.makeText(mContext, R.string.attendee_invite_message_msg,
                        1000);
                toast.show();
            }
        }
    }

    /**
     * 切换界面时的标签的颜色切换
     */
    private void selectView(int select_status) {
        // 0 highlights the friends tab, 1 the contacts tab, and any other value dims both. Each
        // branch sets the text color and the indicator drawable of both tabs.
        if (select_status == 0) {
            friend_textView.setTextColor(mContext.getResources().getColor(R.color.sharing_text_comfirm));
            select_friend.setBackgroundResource(R.drawable.zar);
            contact_linear.setBackgroundResource(0);
            contact_TextView.setTextColor(mContext.getResources().getColor(R.color.sharing_text));
            select_contact.setBackgroundResource(R.drawable.zac);
        } else if (select_status == 1) {
            friend_linear.setBackgroundResource(0);
            friend_textView.setTextColor(mContext.getResources().getColor(R.color.sharing_text));
            contact_TextView.setTextColor(mContext.getResources().getColor(R.color.sharing_text_comfirm));
            select_friend.setBackgroundResource(R.drawable.zac);
            select_contact.setBackgroundResource(R.drawable.zar);
        } else {
            friend_linear.setBackgroundResource(0);
            friend_textView.setTextColor(mContext.getResources().getColor(R.color.sharing_text));
            contact_linear.setBackgroundResource(0);
            contact_TextView.setTextColor(mContext.getResources().getColor(R.color.sharing_text));
            select_friend.setBackgroundResource(R.drawable.zac);
            select_contact.setBackgroundResource(R.drawable.zac);
        }
    }

    /**
     * 刚刚初始化的时候展示标志数字的显示
     */
    public void showSelectNum() {
        // Sets both badges at startup. The contact badge counts contacts, not their numbers.
        if (selectedFriendIdList.size() > 0) {
            select_friend_num.setVisibility(View.VISIBLE);
            select_friend_num.setImageBitmap(ImageUtil.getIconWithNum(mContext, selectedFriendIdList.size()));
        } else {
            select_friend_num.setVisibility(View.GONE);
        }
        if (selectedContactIdList.size() > 0) {
            select_contact_num.setVisibility(View.VISIBLE);
            select_contact_num.setImageBitmap(ImageUtil.getIconWithNum(mContext, selectedContactIdList.size()));
        } else {
            select_contact_num.setVisibility(View.GONE);
        }

    }

    /**
     * 选中和反选好友时候刷新其标志数字
     */
    public void refreshFriendNum() {
        // Badge for the friends tab, refreshed after each change made on the friends page.
        int friendSize = selectedFriendIdList.size();
        if (friendSize > 0) {
            select_friend_num.setVisibility(View.VISIBLE);
            select_friend_num.setImageBitmap(ImageUtil.getIconWithNum(mContext, friendSize));
        } else {
            select_friend_num.setVisibility(View.GONE);
        }
    }

    /**
     * 选中和反选联系人时候刷新其标志数字
     */
    private void refreshContactNum() {
        // Counts selected contacts, not phone numbers, so a contact with two selected numbers
        // shows 1.
        int contactSize = selectedContactIdList.size();
        if (contactSize > 0) {
            select_contact_num.setVisibility(View.VISIBLE);
            select_contact_num.setImageBitmap(ImageUtil.getIconWithNum(mContext, contactSize));
        } else {
            select_contact_num.setVisibility(View.GONE);
        }
    }

    public int getScreen_width() {
        return screen_width;
    }

    /**
     * 获取yyyy年MM月dd日格式的字符串
     */
    private String getDateStr(Long date) {
        // Formats epoch milliseconds in the device's default time zone, with a pattern that puts
        // Chinese year, month and day marks after the numbers. It makes a new formatter on each
        // call.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy年MM月dd日");
        String dateStr = formater.format(new Date(date));
        return dateStr;
    }

    private String getTimeStr(Long date){
        // 24-hour hour and minute of the same instant, so half past eight in the evening gives
        // 20:30.
        SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
        String dateStr = formater.format(new Date(date));
        return dateStr;
    }


    /**
     * 拼接事项列表
     */
    private String getNotes(List<Notes> list){
        // Numbers note titles from 1 with the 、 mark, one per line with no trailing newline, and
        // stops at the first null note. Example: titles A and B give "1、A\n2、B". A null or empty
        // list gives null, and a null first note gives an empty string. handleData adds the notes
        // line only when StringUtil.isNotNullOrEmpty accepts the result.
        if(list != null && list.size() > 0){
            StringBuilder sb = new StringBuilder();
            Notes note = null;
            for(int i=0;i<list.size();i++){
                note = list.get(i);
                if(note == null) break;
                if(i == list.size() -1 ){
                    sb.append((i+1)+"、"+note.title);
                }else{
                    sb.append((i+1)+"、"+note.title).append("\n");
                }
            }
            return sb.toString();
        }
        return null;
    }

}
