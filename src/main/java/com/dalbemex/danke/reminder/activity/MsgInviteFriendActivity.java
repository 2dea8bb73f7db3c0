/*
 * Lets the user pick phone numbers from the device contacts and send a typed invitation to each of
 * them through a bound message-sending service. Contacts are loaded once into contactList, and
 * into contactMap and phoneMap keyed by id. Row clicks toggle phone ids in selectedContactIdList
 * and number-to-name pairs in selectContact, which drive the count badge and the send loop. Typing
 * in the search field starts a fresh SearchListDataTask that filters on a background thread and
 * swaps the adapter's list. Touching the letter strip queues the letter under the finger for
 * SetListViewSelectionsTask, which looks up its list index and has a main-thread Handler scroll
 * the list there.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.AttendeeContactFragementAdapter;
import com.dalbemex.danke.reminder.common.ImageUtil;
import com.dalbemex.danke.reminder.contact.ContactEntity;
import com.dalbemex.danke.reminder.contact.ContactHelper;
import com.dalbemex.danke.reminder.service.IMessageSend;
import com.dalbemex.danke.reminder.service.impl.MessageSendService;
import com.dalbemex.danke.reminder.ui.CustomLinearLayout;
import com.dalbemex.danke.reminder.util.ChineseCharToEn;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MsgInviteFriendActivity extends Activity implements View.OnClickListener {

	private List<ContactEntity> contactList;
	private ContactHelper contactHelper;
	private ListView list_contact_data;
	private Context mContext;
	private LinearLayout layout_chartools_linear;
	/**
	 * Strip height and width are measured lazily on the first touch; eachHeight is the strip
	 * height split into 27 equal letter slots.
	 */
	private float viewheight;
	private float viewwidth;
	private float eachHeight;
	/**
	 * True while a finger is on the letter strip, so the scroll listener stops driving the letter
	 * overlay during that time.
	 */
	private boolean isFilingTools = false;
	private TextView txt_showchar_content;
	private EditText edit_contact_search_editorinfo;
	private SearchListDataTask searchDataTask;
	private AttendeeContactFragementAdapter contactAdapter;
	private EditText edit_invite_content;
	private TextView text_invite_send;
	private ImageView img_about_back;
	private CustomLinearLayout msg_invite_view;
	private LinearLayout input_linear;
	/**
	 * Set only when an animation ends, so the keyboard listener starts expand or shrink only from
	 * the opposite settled state.
	 */
	private boolean extendabled = false;
	private ImageView select_contact_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.msg_invite_friend);
		super.onCreate(savedInstanceState);
		mContext = this;
		txt_showchar_content = (TextView) findViewById(R.id.txt_showchar_content);
		edit_contact_search_editorinfo = (EditText) findViewById(R.id.edit_contact_search_editorinfo);
		list_contact_data = (ListView) findViewById(android.R.id.list);
		edit_invite_content = (EditText) findViewById(R.id.edit_invite_content);
		input_linear = (LinearLayout) findViewById(R.id.input_linear);
		text_invite_send = (TextView) findViewById(R.id.text_invite_send);
		img_about_back = (ImageView) findViewById(R.id.img_about_back);
		select_contact_num = (ImageView) findViewById(R.id.select_contact_num);
		msg_invite_view = (CustomLinearLayout) findViewById(R.id.msg_invite_view);
		msg_invite_view.setOnKeyboardChangeListener(new CustomLinearLayout.KeyboardChangeListener() {

			@Override
			public void onKeyboardChange(int l, int t, int oldl, int oldt) {
				// A new t greater than oldt is treated as the keyboard going down, which collapses
				// the input area; any other change expands it.
				if (t > oldt) {//软键盘下降
					if (extendabled) {
						shrinkInputLinear();
					}
				} else {//软键盘升起
					if (!extendabled) {
						extendabledInputLinear();
					}
				}
			}
		});

		list_contact_data.setOnItemClickListener(itemClickListener);
		layout_chartools_linear = (LinearLayout) findViewById(R.id.layout_chartools_linear);
		txt_showchar_content.setVisibility(View.GONE);
		setViewListener();
		initAdapter();
		// The worker thread is started here and stopped in onDestroy; it must be running before
		// letter-strip touches queue keys for it.
		setSelectionTask = new SetListViewSelectionsTask();
		setSelectionTask.start();

		text_invite_send.setOnClickListener(this);
		img_about_back.setOnClickListener(this);

		Intent intent = new Intent(this, MessageSendService.class);
		// iMessageSend stays null until onServiceConnected runs, so sending depends on this
		// binding having completed.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);

		edit_contact_search_editorinfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The search field pans the window, while the invite field below resizes it,
					// so the two fields get different keyboard behaviour.
					MsgInviteFriendActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
			}
		});

		edit_invite_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					MsgInviteFriendActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}
		});
	}

	/**
	 * Indexes every phone and every contact by id so the click handler can resolve ids without
	 * scanning lists; the adapter is given the same selection map and contact map this activity
	 * updates.
	 */
	private void initAdapter() {
		contactHelper = ContactHelper.getInstance(mContext);
		contactList = contactHelper.initContacts();
		for (ContactEntity entity : contactList) {
			List<ContactEntity.PhoneEntity> phones = entity.getPhones();
			for (ContactEntity.PhoneEntity phone:phones) {				
				phoneMap.put((long) phone.getId(), phone);				
			}
			contactMap.put((long) entity.getId(), entity);
		}
		
		contactAdapter = new AttendeeContactFragementAdapter(mContext, selectedContactIdList, itemClickListener, contactMap);
		contactAdapter.setContactList(contactList);
		list_contact_data.setAdapter(contactAdapter);
	}

	@Override
	protected void onDestroy() {
		// Listeners are detached first because destroyListener dereferences the views that are
		// nulled right after.
		destroyListener();
		list_contact_data = null;
		layout_chartools_linear = null;
		mContext = null;
		if (null != searchDataTask) {
			// A cancelled AsyncTask does not get onPostExecute, so a pending search cannot push
			// results into the adapter after teardown.
			searchDataTask.cancel(true);
			searchDataTask = null;
		}
		if (setSelectionTask != null) {
			// stopMe also signals the condition, so a worker blocked in await wakes and leaves its
			// loop.
			setSelectionTask.stopMe();
			setSelectionTask = null;
		}
		unbindService(connection);
		if (contactAdapter != null) {
			contactAdapter.destroy();
		}
		super.onDestroy();
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iMessageSend = IMessageSend.Stub.asInterface(service);
		}
	};

	private IMessageSend iMessageSend;

	/**
	 * Maps contact id to the ids of its selected phones; a contact whose set becomes empty is
	 * removed, so keys are only contacts with at least one selection.
	 */
	private final Map<Long, Set<Long>> selectedContactIdList = new HashMap<Long, Set<Long>>();

	/**
	 * Maps phone number to contact name; its size drives the badge and its keys are the send
	 * recipients, so the same number selected under two contacts yields one entry.
	 */
	private final Map<String, String> selectContact = new HashMap<String, String>();

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int vid = view.getId();
			// The adapter reports the contact id as the row id, which keys both
			// selectedContactIdList and contactMap.
			Long contactId = id;
			Set<Long> selectPhoneIds = selectedContactIdList.get(contactId);
			if (selectPhoneIds == null) {
				selectPhoneIds = new HashSet<Long>();
				selectedContactIdList.put(contactId, selectPhoneIds);
			}
			
			ContactEntity contact = contactMap.get(contactId);
			Long phoneId = null;
			// A contact row always selects the contact's first phone. A number row uses position
			// as the index into that contact's phones.
			if (vid == R.id.attendee_contact_name) { //从单个选择框进入
				phoneId = (long) contact.getPhones().get(0).getId(); 
			} else if (vid == R.id.attendee_contact_phone) { //从电话号码item进入
				phoneId = (long) contact.getPhones().get(position).getId();
			}
			
			ContactEntity.PhoneEntity pe = phoneMap.get(phoneId);
			// The adapter decides the current state, so a click toggles: a selected phone is
			// removed from both maps, otherwise it is added to both.
			if (contactAdapter.phoneIsSelect(contactId, phoneId)) {
				selectPhoneIds.remove(phoneId);
				if (selectPhoneIds.size() == 0) {
					selectedContactIdList.remove(contactId);
				}
				selectContact.remove(pe.getNumber());
				refushAdapter();
			} else {
				if (selectedContactIdList.size() == 1 && selectPhoneIds.size() == 0) {
					selectPhoneIds.add(phoneId);
					selectContact.put(pe.getNumber(), contact.getName());
					refushAdapter();
				} else {
					selectPhoneIds.add(phoneId);
					selectContact.put(pe.getNumber(), contact.getName());		
					refushAdapter();
				}
			}
		}
	};

	/**
	 * Repaints rows and redraws the badge from selectContact's size, for example an icon showing 3
	 * after three numbers are picked, and hides it at zero.
	 */
	private void refushAdapter() {
		contactAdapter.notifyDataSetChanged();
		if (selectContact.size() > 0) {
			select_contact_num.setVisibility(View.VISIBLE);
			select_contact_num.setImageBitmap(ImageUtil.getIconWithNum(mContext, selectContact.size()));
		} else {
			select_contact_num.setVisibility(View.GONE);
		}
	}

	private void setViewListener() {
		layout_chartools_linear.setOnTouchListener(charOntouchListener);
		edit_contact_search_editorinfo.addTextChangedListener(searchTextWatchListener);
		list_contact_data.setOnScrollListener(contactListScrollListener);
	}

	private void destroyListener() {
		list_contact_data.setOnItemClickListener(null);
		layout_chartools_linear.setOnTouchListener(null);
		edit_contact_search_editorinfo.removeTextChangedListener(searchTextWatchListener);
		list_contact_data.setOnScrollListener(null);
	}

	private AbsListView.OnScrollListener contactListScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The overlay letter shows while the list is dragged or flung and hides when idle,
			// unless the letter strip is in use.
			if (!isFilingTools) {
				if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					txt_showchar_content.setVisibility(View.VISIBLE);
				} else if (scrollState == SCROLL_STATE_IDLE) {
					txt_showchar_content.clearAnimation();
					txt_showchar_content.setVisibility(View.INVISIBLE);
				}
			}
			
			if (scrollState == SCROLL_STATE_FLING) {
				// The adapter's loader is paused only during a fling and resumed in every other
				// scroll state.
				contactAdapter.pauseLoader();
			} else {
				contactAdapter.resumeLoader();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (!isFilingTools) {
				// The letter comes from three rows below the first visible one: with row 10 at the
				// top, the name at index 13 supplies its first character, and only names longer
				// than one character qualify.
				int showIndex = firstVisibleItem + 3;
				if (showIndex < totalItemCount) {
					ContactEntity info = contactAdapter.getItem(showIndex);
					if (info != null && info.getName() != null && info.getName().length() > 1) {
						txt_showchar_content.setText(info.getName().substring(0, 1));
					}
				}
				// At either end of the list the overlay is cleared and hidden.
				if (view.getFirstVisiblePosition() == 0 || view.getLastVisiblePosition() == totalItemCount - 1) {
					txt_showchar_content.clearAnimation();
					txt_showchar_content.setVisibility(View.GONE);
				}
			}
		}
	};

	class SearchListDataTask extends AsyncTask<String, Void, List<ContactEntity>> {

		@Override
		protected List<ContactEntity> doInBackground(String... params) {
			String searchStr = params[0];
			searchStr = searchStr.toLowerCase();
			List<ContactEntity> list = new ArrayList<ContactEntity>();
			if (searchStr != null && !searchStr.equals("")) { // 如果关键字不为空，则按条件显示联系人
				// For a query starting with a letter, a contact matches when its name starts with
				// the query or the lowercased string from ChineseCharToEn.getAllFirstLetter does.
				if (ChineseCharToEn.isLetter(searchStr.charAt(0))) {
					for (int i = 0; i < contactList.size(); i++) {
						ContactEntity info = contactList.get(i);
						String name = info.getName();
						if (name.startsWith(searchStr)) {
							list.add(info);
							continue;
						} else {
							String letter = ChineseCharToEn.getAllFirstLetter(name).toLowerCase();
							if (letter.startsWith(searchStr)) {
								list.add(info);
							}
						}
					}
					return list;
				}
				// Any other query is matched as a prefix of the lowercased name.
				for (int i = 0; i < contactList.size(); i++) {
					ContactEntity info = contactList.get(i);
					String name = info.getName();
					if (name.toLowerCase().startsWith(searchStr)) {
						list.add(info);
					}
				}
			} else {
				// An empty query reloads the full list from contactHelper instead of filtering.
				list = contactHelper.initContacts();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ContactEntity> result) {
			contactAdapter.setContactList(result);
		}
	}

	private TextWatcher searchTextWatchListener = new TextWatcher() {
		private String preText = "";
		private boolean flag = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// beforeTextChanged stores the old text, so flag is true only when the text really
			// changed and afterTextChanged skips edits that leave it the same.
			if (("" + s).equals(preText)) {
				flag = false;
			} else {
				flag = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			preText = "" + s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (flag) {
				// Any earlier search still in flight is cancelled, so only the newest query's
				// results reach the adapter.
				if (searchDataTask != null && !searchDataTask.isCancelled()) {
					searchDataTask.cancel(true);
					searchDataTask = null;
				}
				searchDataTask = new SearchListDataTask();
				String searchStr = s.toString();
				searchDataTask.execute(new String[] { searchStr });
			}
		}
	};

	private View.OnTouchListener charOntouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Measured on first touch because sizes are zero before layout; with a 540 px strip,
			// eachHeight is 20 px, and a zero reading is retried on the next touch.
			if (viewheight == 0 && viewwidth == 0) {
				viewheight = layout_chartools_linear.getHeight();
				viewwidth = layout_chartools_linear.getWidth();
				eachHeight = viewheight / 27;
			}
			switch (event.getAction()) {
			// Lifting the finger leaves strip mode, hiding the overlay and clearing the strip
			// background.
			case MotionEvent.ACTION_UP:
				isFilingTools = false;
				txt_showchar_content.setVisibility(View.INVISIBLE);
				layout_chartools_linear.setBackgroundResource(0);
				break;
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == event.getAction()) {
				isFilingTools = true;
				txt_showchar_content.setVisibility(View.VISIBLE);
				layout_chartools_linear.setBackgroundColor(mContext.getResources().getColor(R.color.list_view_bg_color));
				String returnVal = moveAndClickCharToolsShowChar(event.getX(), event.getY());
				if (returnVal != null && returnVal != "") {
					setSelectionTask.addToQueue(returnVal);
				}
			}
			// Returning true consumes every event so the move and up events of the same gesture
			// keep reaching this listener.
			return true;
		}
	};

	/**
	 * Worker thread that turns letter keys into list positions off the UI thread; the queue is
	 * concurrent, so the lock serves only the wait and signal on the condition.
	 */
	class SetListViewSelectionsTask extends Thread {
		private final Lock lock = new ReentrantLock();
		private final Condition empty = lock.newCondition();
		private volatile boolean isStop = false;
		private Queue<String> queue = new ConcurrentLinkedQueue<String>();

		public SetListViewSelectionsTask() {
			super("MsgInviteFriendActivity_SetListViewSelectionsTask");
		}

		/**
		 * The key is added before signalling under the lock, so a worker that checked the queue
		 * under the lock either sees the key or receives the signal.
		 */
		public void addToQueue(String currKey) {
			queue.add(currKey);
			lock.lock();
			try {
				empty.signal();
			} finally {
				lock.unlock();
			}
		}

		public void stopMe() {
			lock.lock();
			try {
				isStop = true;
				empty.signal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void run() {
			// Drains every queued key, then waits only if not stopped and the queue is still
			// empty; checking under the lock keeps a signal from being missed between the drain
			// and the wait.
			while (!isStop) {
				String currKey;
				while ((currKey = queue.poll()) != null) {
					// getSortKeyIndex gives null when the key has no position, and such keys are
					// skipped.
					Integer value = contactAdapter.getSortKeyIndex(currKey);
					if (value != null) {
						handler.sendEmptyMessage(value);
					}
				}
				lock.lock();
				try {
					if (!isStop && queue.peek() == null) {
						empty.await();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					lock.unlock();
				}
			}
		}

		/**
		 * Created when the thread object is built in onCreate on the main thread, so it is bound
		 * to the main looper and setSelection runs on the UI thread.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int result = msg.what;
				// Negative indexes are ignored, and the null check covers messages that arrive
				// after onDestroy has cleared the list.
				if (result >= 0 && list_contact_data != null) {
					list_contact_data.setSelection(result);
				}
			}
		};
	}

	private SetListViewSelectionsTask setSelectionTask;
	private final Map<Long, ContactEntity> contactMap = new HashMap<Long, ContactEntity>();
	private final Map<Long, ContactEntity.PhoneEntity> phoneMap = new HashMap<Long, ContactEntity.PhoneEntity>();

	/**
	 * Maps a touch y to a strip child: with eachHeight 20 and y 45, ceil(2.25) is 3, giving child
	 * index 2; touches outside the strip's height return null.
	 */
	private String moveAndClickCharToolsShowChar(float x, float y) {
		String s = null;
		if (y > 0 && y < viewheight) {
			int currIndex = (int) Math.ceil((double) y / eachHeight);
			s = ((TextView) layout_chartools_linear.getChildAt(currIndex - 1)).getText().toString();
			txt_showchar_content.setText(s);
		}
		return s;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Sending needs at least one selected number and non-empty text; each number then gets two
		// messages, the typed text followed by the fixed invite string.
		case R.id.text_invite_send:
			if (selectContact.size() <= 0) {
				Toast.makeText(mContext, getResources().getString(R.string.msg_invite_friend_str8), Toast.LENGTH_SHORT).show();
			} else if (StringUtil.isNullOrEmpty(edit_invite_content.getText().toString())) {
				Toast.makeText(mContext, getResources().getString(R.string.msg_invite_friend_str7), Toast.LENGTH_SHORT).show();
			} else {
				String messgeText = edit_invite_content.getText().toString();
				Iterator<String> iterator = selectContact.keySet().iterator();
				while (iterator.hasNext()) {
					String key_number = iterator.next();
					iMessageSend.sendMessage(selectContact.get(key_number), key_number, messgeText);
					iMessageSend.sendMessage(selectContact.get(key_number), key_number, getResources().getString(R.string.msg_invite_message));
				}
				// Both selection maps are cleared together so the rows lose their marks and the
				// badge hides on refresh.
				selectedContactIdList.clear();
				selectContact.clear();
				refushAdapter();
				InputMethodManagerUtil.hidenSoftInput(mContext, edit_invite_content);
				Toast.makeText(mContext, getString(R.string.msg_invite_friend_str6), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.img_about_back:
			animatioFinsh();
			break;
		}
	}

	/**
	 * Grows the input area from its base height to double over 500 ms; with a 100 px base it is
	 * 150 px halfway and exactly 200 px at the end.
	 */
	private void extendabledInputLinear() {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) input_linear.getLayoutParams();
		final int height = getResources().getDimensionPixelSize(R.dimen.msg_input_linear_height);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.height = height + (int) (height * interpolatedTime);
				input_linear.setLayoutParams(params);
			}
		};
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The end handler sets the exact target and the flag, since the last interpolated
				// frame's truncated value may fall short.
				params.height = height * 2;
				input_linear.setLayoutParams(params);
				input_linear.requestLayout();
				extendabled = true;
			}
		});
		input_linear.startAnimation(animation);
	}

	/**
	 * Mirror of the expand animation: height goes from double to base over 500 ms, and the end
	 * handler sets the exact base height and clears the flag.
	 */
	private void shrinkInputLinear() {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) input_linear.getLayoutParams();
		final int height = getResources().getDimensionPixelSize(R.dimen.msg_input_linear_height);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.height = (int) (height * 2 - height * interpolatedTime);
				input_linear.setLayoutParams(params);
			}
		};
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				params.height = height;
				input_linear.setLayoutParams(params);
				extendabled = false;
			}
		});
		input_linear.startAnimation(animation);

	}

	private void animatioFinsh() {
		finish();
		// The exit animation pair is applied right after finish so the activity leaves with its
		// own transition.
		overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_from_up_to_down);
	}
}
