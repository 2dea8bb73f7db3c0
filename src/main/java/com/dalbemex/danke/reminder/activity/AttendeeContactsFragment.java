/*
 * Shows the device's contacts in a list where tapping a name or phone row toggles that phone in a
 * shared map from contact id to selected phone ids. Each toggle notifies the host activity through
 * a callback and redraws the adapter. A text watcher starts an AsyncTask that filters contacts by
 * name or initial letters. A side letter strip feeds touched letters to a worker thread, which
 * looks up each letter's list position and posts it back to scroll the list. onCreateView builds
 * lookup maps, the adapter and the worker, and onDestroyView detaches listeners and stops both
 * background tasks.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.AttendeeContactFragementAdapter;
import com.dalbemex.danke.reminder.contact.ContactEntity;
import com.dalbemex.danke.reminder.contact.ContactHelper;
import com.dalbemex.danke.reminder.util.ChineseCharToEn;
import com.dalbemex.danke.reminder.util.FlurryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AttendeeContactsFragment extends Fragment {

	private Context mContext;
	private AttendeeActivity mActivity;

	private TextView txt_showchar_content;
	private EditText edit_contact_search_editorinfo;
	private ListView list_contact_data;
	private LinearLayout layout_chartools_linear;

	private List<ContactEntity> contactList;
	private AttendeeContactFragementAdapter contactAdapter;
	private ContactHelper contactHelper;

	private SearchListDataTask searchDataTask;
	private SetListViewSelectionsTask setSelectionTask;

	/**
	 * Size of the letter strip and height of one letter band, measured on first touch; both start
	 * at zero, which is how the touch listener knows it still has to measure.
	 */
	private float viewheight, viewwidth, eachHeight;

	/**
	 * True while a finger is on the letter strip, so the scroll listener leaves the floating
	 * letter alone while the strip drives it.
	 */
	private boolean isFilingTools = false;

	/**
	 * Owned by the caller and shared with the activity; this fragment adds and removes entries in
	 * place, and removes a contact's entry once its phone set becomes empty.
	 */
	private final Map<Long, Set<Long>> selectedContactIdList;
	private AttendeeActivity.RefreshSelectedAtendee refreshSelectedAtendee;
	/**
	 * Filled once in initAdapter from the full contact list and used to resolve a clicked row's id
	 * back to its contact and phone; search filtering does not rebuild these maps.
	 */
	private final Map<Long, ContactEntity> contactMap = new HashMap<Long, ContactEntity>();
	private final Map<Long, ContactEntity.PhoneEntity> phoneMap = new HashMap<Long, ContactEntity.PhoneEntity>();
	
	public AttendeeContactsFragment(Map<Long, Set<Long>> selectedContactIdList,
			AttendeeActivity.RefreshSelectedAtendee refreshSelectedAtendee) {
		// The caller's map and callback are kept as given, so selections made here are seen by the
		// activity directly.
		this.selectedContactIdList = selectedContactIdList;
		this.refreshSelectedAtendee = refreshSelectedAtendee;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (AttendeeActivity) getActivity();
		
		View view = inflater.inflate(R.layout.ar_fragment_contacts, container,
				false);

		txt_showchar_content = (TextView) view
				.findViewById(R.id.txt_showchar_content);
		edit_contact_search_editorinfo = (EditText) view
				.findViewById(R.id.edit_contact_search_editorinfo);
		list_contact_data = (ListView) view
				.findViewById(android.R.id.list);
		list_contact_data.setOnItemClickListener(itemClickListener);
		layout_chartools_linear = (LinearLayout) view
				.findViewById(R.id.layout_chartools_linear);

		edit_contact_search_editorinfo
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String text = edit_contact_search_editorinfo.getText()
								.toString();
						// Tapping the search box selects its whole text, so typing replaces the
						// previous query; an empty box is left as is.
						if (text != null && !text.equals("")) {
							edit_contact_search_editorinfo.setSelection(0,
									text.length());
						}
					}
				});

		txt_showchar_content.setVisibility(View.GONE);

		mContext = getActivity();
		initAdapter();
		setViewListener();

		// The worker runs until onDestroyView calls stopMe; the letter strip's touch listener
		// feeds it keys.
		setSelectionTask = new SetListViewSelectionsTask();
		setSelectionTask.start();

		return view;
	}

	@Override
	public void onDestroyView() {
		// Listeners are removed first because destroyListener dereferences the views that are
		// nulled right after.
		destroyListener();
		list_contact_data = null;
		layout_chartools_linear = null;
		contactAdapter.destroy();
		contactAdapter = null;
		mContext = null;
		
		if (searchDataTask != null) {
			// Cancelling with cancel(true) keeps the search's onPostExecute from running against
			// the adapter nulled above.
			searchDataTask.cancel(true);
			searchDataTask = null;
		}
		if (setSelectionTask != null) {
			// stopMe sets the stop flag and signals the condition, so a worker waiting for letters
			// wakes and leaves its loop.
			setSelectionTask.stopMe();
			setSelectionTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			int vid = view.getId();
			
			// The row id is used as the contact id, which keys both contactMap and the selection
			// map.
			Long contactId = id;
			
			// Starts from the contact's current phone set, or an empty one, so the toggle below
			// can add or remove without a null check.
			Set<Long> selectPhoneIds = selectedContactIdList.get(contactId);
			if (selectPhoneIds == null) {
				selectPhoneIds = new HashSet<Long>();
			}
			
			ContactEntity contact = contactMap.get(contactId);
			
			Long phoneId = null;
			// A click on the name view toggles the contact's first phone; a click on a phone view
			// toggles the phone at the clicked position in the contact's phone list.
			if (vid == R.id.attendee_contact_name) {
				phoneId = Long.valueOf(contact.getPhones().get(0).getId());
			} else if (vid == R.id.attendee_contact_phone) {
				phoneId = Long.valueOf(contact.getPhones().get(position).getId());
			} 
			
			final ContactEntity.PhoneEntity pe = phoneMap.get(phoneId);
			
			// When the phone is already selected, it is removed. The contact is dropped and 3003
			// is reported only when its last phone goes, and the list is redrawn either way.
			if (contactAdapter.phoneIsSelect(contactId, phoneId)) {
				selectPhoneIds.remove(phoneId);
				if (selectPhoneIds.size() == 0) {
					selectedContactIdList.remove(contactId);
					refreshSelectedAtendee.refreshAttendee(3003);
				}
				refushAdapter();
			} else {
				final Set<Long> phoneIds = selectPhoneIds;
				final Long fPhoneId = phoneId;
				// When nothing at all is selected yet, the choice is handed to TipMsgDialog, which
				// applies it only if its message is tapped; otherwise the phone is added at once
				// and 2730 is reported.
				if (selectedContactIdList.size() == 0 && selectPhoneIds.size() == 0) {
					TipMsgDialog dialog = new TipMsgDialog(mContext);
					dialog.showDialog(phoneIds, fPhoneId, pe, contact,contactId );
				} else {
					selectPhoneIds.add(phoneId);
					selectedContactIdList.put(contactId, selectPhoneIds);
					refreshSelectedAtendee.refreshAttendee(2730);
					refushAdapter();
				}
				FlurryUtil.onEvent(mActivity , "PartnerSetting_SelectContact" , null);
			}
		}
		
	};

	/**
	 * Loads all contacts through ContactHelper and indexes every contact and every phone by id. It
	 * then binds an adapter that reads the same selection map to draw check states. It must run
	 * after list_contact_data is found, since it sets the adapter on it.
	 */
	private void initAdapter() {
		contactHelper = ContactHelper.getInstance(mContext);
		contactList = contactHelper.initContacts();
		for (ContactEntity entity : contactList) {
			List<ContactEntity.PhoneEntity> phones = entity.getPhones();
			for (ContactEntity.PhoneEntity phone : phones) {
				phoneMap.put(Long.valueOf(phone.getId()), phone);
			}
			contactMap.put(Long.valueOf(entity.getId()), entity);
		}
		contactAdapter = new AttendeeContactFragementAdapter(mContext, 
				selectedContactIdList, itemClickListener, contactMap);
		contactAdapter.setContactList(contactList);

		list_contact_data.setAdapter(contactAdapter);
	}

	private void refushAdapter() {
		contactAdapter.notifyDataSetChanged();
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
			// While the strip is untouched, the floating letter shows during finger or fling
			// scrolling and hides on idle; separately, the adapter's loader pauses during flings
			// and resumes in every other state.
			if (!isFilingTools) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					txt_showchar_content.setVisibility(View.VISIBLE);
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					txt_showchar_content.clearAnimation();
					txt_showchar_content.setVisibility(View.INVISIBLE);
				}
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				contactAdapter.pauseLoader();
			} else {
				contactAdapter.resumeLoader();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (!isFilingTools) {
				// The letter shown is the first character of the item three rows below the top.
				// For example, with first visible 10 it reads item 13, provided 13 is below both
				// the list's and the adapter's counts. Names of one character or less leave the
				// previous letter in place.
				int showIndex = firstVisibleItem + 3;
				if (showIndex < totalItemCount && showIndex < contactAdapter.getCount()) {
					ContactEntity info = contactAdapter.getItem(showIndex);
					if (info != null && info.getName() != null&& info.getName().length() > 1) {
						txt_showchar_content.setText(info.getName().substring(
								0, 1));
					}
				}
				// At either end of the list the floating letter is hidden outright.
				if (view.getFirstVisiblePosition() == 0
						|| view.getLastVisiblePosition() == totalItemCount - 1) {
					txt_showchar_content.clearAnimation();
					txt_showchar_content.setVisibility(View.GONE);
				}
			}
		}
	};

	/* 联系人搜索输入内容 */
	private TextWatcher searchTextWatchListener = new TextWatcher() {

		// flag records whether the last edit actually changed the text, compared against the copy
		// saved in beforeTextChanged, so setting identical text starts no search.
		private boolean flag = false;
		private String preText = "";

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (("" + s).equals(preText)) {
				flag = false;
			} else {
				flag = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			preText = "" + s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each real change cancels a running search and starts a fresh one on the whole
			// current text, so only the latest query's result reaches the adapter.
			if (flag) {
				if (searchDataTask != null
						&& !searchDataTask.isCancelled()) {
					searchDataTask.cancel(true);
					searchDataTask = null;
				}
				searchDataTask = new SearchListDataTask();
				String searchStr = s.toString();
				searchDataTask.execute(searchStr);
			}
		}
	};

	/* 搜索所有联系人 */
	class SearchListDataTask extends
			AsyncTask<String, Void, List<ContactEntity>> {
		@Override
		protected List<ContactEntity> doInBackground(String... params) {
			String searchStr = params[0];
			// Matching uses the lowercased query. If ChineseCharToEn judges its first character a
			// letter, a name or its lowercased getAllFirstLetter string must start with the query;
			// otherwise the lowercased name must. An empty query reloads the full list from
			// ContactHelper instead of filtering.
			searchStr = searchStr.toLowerCase();
			List<ContactEntity> list = new ArrayList<ContactEntity>();
			if (searchStr != null && !searchStr.equals("")) {
				char c = searchStr.charAt(0);
				if (ChineseCharToEn.isLetter(c)) {
					ContactEntity info;
					for (int i = 0; i < contactList.size(); i++) {
						info = contactList.get(i);
						String name = info.getName();
						if (name.startsWith(searchStr)) {
							list.add(info);
						} else {
							String letter = ChineseCharToEn
									.getAllFirstLetter(name);
							letter = letter.toLowerCase();
							if (letter.startsWith(searchStr)) {
								list.add(info);
							}
						}
					}
				} else {
					ContactEntity info;
					for (int i = 0; i < contactList.size(); i++) {
						info = contactList.get(i);
						String name = info.getName();
						if (name.toLowerCase().startsWith(searchStr)) {
							list.add(info);
						}
					}
				}

			} else {
				list = contactHelper.initContacts();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ContactEntity> result) {
			// Runs on the main thread and only replaces the adapter's list; contactMap and
			// phoneMap still hold every contact whatever the filter.
			contactAdapter.setContactList(result);
		}
	}

	/* 跳转到指定的联系人 */
	private View.OnTouchListener charOntouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// The strip's size is not known before layout, so it is read on first touch and its
			// height is split into 27 equal bands; for example, 540 px gives bands of 20 px.
			if (viewheight == 0 && viewwidth == 0) {
				viewheight = layout_chartools_linear.getHeight();
				viewwidth = layout_chartools_linear.getWidth();
				eachHeight = viewheight / 27.0F;
			}
			switch (event.getAction()) {
			// Lifting the finger clears isFilingTools, hides the floating letter and removes the
			// strip's highlight.
			case MotionEvent.ACTION_UP:
				isFilingTools = false;
				txt_showchar_content.setVisibility(View.INVISIBLE);
				layout_chartools_linear.setBackgroundResource(0);
				break;
			}
			// Down and move highlight the strip, show the letter under the finger and queue it for
			// the worker thread; every touch event is consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| MotionEvent.ACTION_MOVE == event.getAction()) {
				isFilingTools = true;
				txt_showchar_content.setVisibility(View.VISIBLE);
				layout_chartools_linear.setBackgroundColor(mContext
						.getResources().getColor(R.color.phonebook_shadow_bg));
				String returnVal = moveAndClickCharToolsShowChar(event.getX(),
						event.getY());
				if (returnVal != null && returnVal != "") {
					setSelectionTask.addToQueue(returnVal);
				}
				return true;
			}
			return true;
		}
	};

	/**
	 * 当拖动或点击右边的indexString时， 左边的listView 的Selection跟着改变
	 */
	private String moveAndClickCharToolsShowChar(float x, float y) {
		String s = null;
		// Maps y to a band: with eachHeight 20, y = 45 gives ceil(2.25) = 3, the strip child at
		// index 2. A y outside 0 to viewheight returns null and queues nothing.
		if (y > 0 && y < viewheight) {
			int currIndex = (int) Math.ceil((double) y / eachHeight);
			s = ((TextView) layout_chartools_linear.getChildAt(currIndex - 1)).getText().toString();
			txt_showchar_content.setText(s);
		}
		return s;
	}

	public void refreshData() {
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Consumes letters from the strip on its own thread and turns each into a list index through
	 * the adapter's getSortKeyIndex. It hands the index to a Handler created on the thread that
	 * constructed the task, and setSelection runs there.
	 */
	class SetListViewSelectionsTask extends Thread {

		private final Lock lock = new ReentrantLock();
		private final Condition empty = lock.newCondition();

		private volatile boolean isStop = false;

		/**
		 * The key is queued first and the signal is sent under the lock, so the consumer either
		 * finds the key when it checks the queue or is woken by the signal.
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
			isStop = true;
			lock.lock();
			try {
				empty.signal();
			} finally {
				lock.unlock();
			}
		}

		private Queue<String> queue = new ConcurrentLinkedQueue<String>();

		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The list index travels in msg.what; negative values and a destroyed list are
				// ignored.
				int result = msg.what;
				if (result >= 0 && list_contact_data != null) {
					list_contact_data.setSelection(result);
				}
			}
		};

		public SetListViewSelectionsTask() {
			super("AttendeeContactFragment_SetListViewSelectionsTask");
		}

		@Override
		public void run() {
			String currKey;
			while (!isStop) {
				// Drains the queue until a key or the adapter is null. contactAdapter is read into
				// a local once per key because onDestroyView may null the field from the main
				// thread.
				do {
					currKey = queue.poll();
					AttendeeContactFragementAdapter adapter = contactAdapter;
					if (currKey != null && adapter != null) {
						Integer value = adapter.getSortKeyIndex(currKey);
						if (value != null) {
							handler.sendEmptyMessage(value);
						}
					} else {
						break;
					}
				} while (true);

				// Waits only if the worker is not stopped and the queue is still empty. This is
				// checked under the same lock that producers signal with, so a key or stop request
				// arriving after the drain is not missed.
				lock.lock();
				try {
					if (!isStop && queue.isEmpty()) {
						empty.await();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * 第一次选择联系人时弹出的提示框
	 */
	public class TipMsgDialog extends Dialog {

		private Set<Long> phoneIds;
		private Long fPhoneId;
		private ContactEntity.PhoneEntity pe;
		private ContactEntity contact;
		private Long contactId;
		
		private TextView textView;

		public TipMsgDialog(Context context) {
			super(context, R.style.ar_dialog);
		}

		/**
		 * Holds the pending contact and phone so the click listener can apply them later; the
		 * selection changes only when the message text is tapped.
		 */
		public void showDialog(Set<Long> mphoneIds, Long mfPhoneId, ContactEntity.PhoneEntity mpe,
				ContactEntity mcontact, Long mcontactId) {
			phoneIds = mphoneIds;
			fPhoneId = mfPhoneId;
			pe = mpe;
			contact = mcontact;
			contactId = mcontactId;
			
			setContentView(R.layout.ac_dialog_check_info);
			textView = (TextView) findViewById(R.id.text_tip_msg_center_item);
			textView.setOnClickListener(new MyOnclickListener());
			
			show();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			int action = event.getAction();
			// Releasing Back just closes the dialog and leaves the selection unchanged.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& action == KeyEvent.ACTION_UP) {
				// 在这里处理返回操作
				if (isShowing()) {
					this.dismiss();
				}
			}
			return super.dispatchKeyEvent(event);
		}

		public class MyOnclickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				// Applies the deferred choice: adds the phone to the set captured at click time,
				// stores it under the contact, reports 2730 and redraws the list.
				phoneIds.add(fPhoneId);
				selectedContactIdList.put(contactId, phoneIds);
				refreshSelectedAtendee.refreshAttendee(2730);
				refushAdapter();
				TipMsgDialog.this.dismiss();
			}
			
		}
	}

}
