/*
 * Shows the local friend list with a letter index bar, a search box and delete confirmation.
 * Touching the index bar turns the touch height into a letter. The letter is queued for a worker
 * thread, which asks the adapter for that letter's row and posts the row back to the UI thread to
 * scroll the list there. While the index bar is not being dragged, list scrolling instead updates
 * the floating letter from the rows on screen. The worker is started in onCreateView and stopped
 * in onDestroyView, before the adapter field is set to null.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.FriendListAdapter;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.util.FriendUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MoreFriendsFragment extends Fragment implements OnClickListener {

	private LinearLayout layout_chartools_linear;
	private TextView txt_showchar_content;
	private EditText edit_contact_search_editorinfo;
	private ListView list_friend_data;
	private float eachHeight;
	private float viewheight;
	private float viewwidth;
	private boolean isFilingTools = false;
	private SetListViewSelectionsTask setSelectionTask;
	private Context mContext;
	private IFriendDBService friendService;
	private FriendListAdapter friendListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.more_friend_fragment_layout, null);
		initParams();
		initUI(v);
		initAdapter();
		// The worker must exist before any index-bar touch, because the touch listener only queues
		// letters while setSelectionTask is non-null.
		setSelectionTask = new SetListViewSelectionsTask();
		setSelectionTask.start();
		return v;
	}

	@Override
	public void onDestroyView() {
		// Listeners are detached before the views and adapter are released, so no callback runs
		// against a null list or adapter.
		destroyListener();
		list_friend_data.setAdapter(null);
		list_friend_data = null;
		layout_chartools_linear = null;
		if (setSelectionTask != null) {
			// Stopping the worker before friendListAdapter is nulled lets its loop see either a
			// live adapter or null, which ends a drain early.
			setSelectionTask.stopMe();
		}
		if (friendListAdapter != null) {
			friendListAdapter.destroy();
		}
		friendListAdapter = null;
		super.onDestroyView();
	}

	private void initUI(View parentView) {
		txt_showchar_content = (TextView) parentView
				.findViewById(R.id.txt_showchar_content);
		edit_contact_search_editorinfo = (EditText) parentView
				.findViewById(R.id.edit_contact_search_editorinfo);
		list_friend_data = (ListView) parentView
				.findViewById(R.id.list_friend_data);
		layout_chartools_linear = (LinearLayout) parentView
				.findViewById(R.id.layout_chartools_linear);
		txt_showchar_content.setVisibility(View.GONE);
		layout_chartools_linear.setOnTouchListener(charOntouchListener);
		edit_contact_search_editorinfo.addTextChangedListener(searchTextWatchListener);
		list_friend_data.setOnScrollListener(contactListScrollListener);
	}

	private void initParams() {
		mContext = getActivity();
		friendService = new FriendDBService(mContext);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_contact_search_editorinfo:
			String text = edit_contact_search_editorinfo.getText().toString();
			// Focusing the search box selects all of its text, so the next keystroke replaces the
			// old query.
			if (text != null && !text.equals("")) {
				edit_contact_search_editorinfo.setSelection(0,
						text.length());
			}
			break;
		case R.id.layout_contact_delete_info:
			showOperatorDelDialog(v);
			break;
		default:
			break;
		}
	}

	private void showOperatorDelDialog(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.tips_information_text);
		builder.setMessage(R.string.friend_member_delete_info_tips_text);
		builder.setPositiveButton(R.string.register_operator_affirm_text,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row view's tag carries the friend's local id; ids other than 1 are
						// looked up, and the friend's server id is passed to
						// FriendUtil.deleteFriend.
						Integer id = (Integer) v.getTag();
		                if (id != null && id != 1) {
		                	Friend f = friendService.getFriendById(id);
		                	if(f!=null) {
		                        Long sid = Long.valueOf(f.getServerId());
		                        FriendUtil.deleteFriend(mContext, sid);
		                	}
		                }
					}

				});

		builder.setNegativeButton(R.string.register_operator_cancal_text,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});
		builder.show();
	}

	private void initAdapter() {
		friendListAdapter = new FriendListAdapter(this, mContext);
		list_friend_data.setAdapter(friendListAdapter);
	}

	private void destroyListener() {
		list_friend_data.setOnItemClickListener(null);
		layout_chartools_linear.setOnTouchListener(null);
		edit_contact_search_editorinfo.removeTextChangedListener(searchTextWatchListener);
		list_friend_data.setOnScrollListener(null);
	}

	private OnTouchListener charOntouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			String backVal;
			// The bar's size is read on the first touch, when layout has already happened; while
			// both stored values are zero it is read again.
			if (viewheight == 0 && viewwidth == 0) {
				viewheight = layout_chartools_linear.getHeight();
				viewwidth = layout_chartools_linear.getWidth();
				// the index bar is split into 27 equally tall entries
				eachHeight = (float) (viewheight / 27);
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				isFilingTools = false;
				txt_showchar_content.setVisibility(View.INVISIBLE);
				layout_chartools_linear.setBackgroundResource(0);
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				break;
			}

			// Down and move both resolve the letter under the finger, so tapping and dragging
			// behave alike; up only hides the floating letter and clears the bar background.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| MotionEvent.ACTION_MOVE == event.getAction()) {
				isFilingTools = true;
				txt_showchar_content.setVisibility(View.VISIBLE);
				layout_chartools_linear.setBackgroundColor(mContext
						.getResources().getColor(R.color.contact_char_bg));
				backVal = moveAndClickCharToolsShowChar(event.getX(),
						event.getY());
				// A touch outside the bar's height yields null and is not queued.
				if(setSelectionTask != null && StringUtil.isNotNullOrEmpty(backVal)) {
					setSelectionTask.addToQueue(backVal);
				}
			}
			// Returning true consumes the touch, so the bar keeps getting move and up events.
			return true;
		}
	};

	int lastItem = 0;

	private OnScrollListener contactListScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// While the index bar is being dragged, isFilingTools keeps scroll events from hiding
			// or changing the floating letter it shows.
			if (!isFilingTools) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					txt_showchar_content.setVisibility(View.VISIBLE);
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					txt_showchar_content.setVisibility(View.VISIBLE);
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					txt_showchar_content.clearAnimation();
					txt_showchar_content.setVisibility(View.INVISIBLE);
					break;
				}
			}
			
			// Image loading pauses only during a fling and resumes in the touch-scroll and idle
			// states.
			if(scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				friendListAdapter.pauseLoader();
			} else {
				friendListAdapter.resumeLoader();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (!isFilingTools) {
				// The floating letter is taken from the row three below the top visible row; no
				// key is shown when that row is past the end of the list.
				int showIndex = firstVisibleItem + 3;
				if (showIndex < totalItemCount) {
					String key = friendListAdapter.getSortKey(showIndex);
					if (key != null) {
						txt_showchar_content.setText(key);
					}
				}

				// At the very top or bottom of the list the floating letter is hidden entirely.
				if (view.getFirstVisiblePosition() == 0
						|| view.getLastVisiblePosition() == totalItemCount - 1) {
					txt_showchar_content.clearAnimation();
					txt_showchar_content.setVisibility(View.GONE);
				}
			}
		}
	};

	private String moveAndClickCharToolsShowChar(float x, float y) {
		String backVal = null;
		if ((y > 0) && (y < viewheight)) {
			// The entry index is the touch height divided by the entry height, rounded up, so it
			// is 1-based; e.g. with viewheight 540 and eachHeight 20, y = 45 gives ceil(2.25) = 3
			// and child 2.
			int currIndex = (int) Math.ceil((double) y / eachHeight);
			TextView txt = (TextView) layout_chartools_linear
					.getChildAt(currIndex - 1);
			backVal = txt.getText().toString();
			txt_showchar_content.setText(backVal);
		}

		return backVal;
	}

	private TextWatcher searchTextWatchListener = new TextWatcher() {

		private boolean flag = false;
		private String preText = "";

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// A change counts only when the new text differs from the text captured in
			// beforeTextChanged, so rewriting the same text does not refilter the adapter.
			if((""+s).equals(preText)) {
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
			if (flag) {
				edit_contact_search_editorinfo.setFocusable(true);
				String searchStr = s.toString().trim();
				// Leading and trailing spaces are trimmed before the text becomes the adapter's
				// search key.
				friendListAdapter.setSearchKey(searchStr);
			}
		}
	};
	
	// Resolves queued sort keys to list positions off the UI thread
	class SetListViewSelectionsTask extends Thread {
		/**
		 * The lock guards the condition and the check made before waiting. The queue is a
		 * concurrent queue, so it is read and written outside the lock.
		 */
		private final Lock lock = new ReentrantLock();
		/**
		 * Signalled when a key is queued or a stop is requested; the worker waits on it only while
		 * the queue is empty.
		 */
		private final Condition empty = lock.newCondition();
		private volatile boolean isStop = false;
		private Queue<String> queue = new ConcurrentLinkedQueue<String>();
		
		public SetListViewSelectionsTask() {
			super("MoreFriendsFragment_SetListViewSelectionsTask");
		}

		/**
		 * The key is queued before the signal is taken under the lock, so a worker that found the
		 * queue empty is either still before its lock-held check or already waiting.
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
			// The flag is set before signalling, so the woken worker leaves both its wait loop and
			// its outer loop.
			isStop = true;
			lock.lock();
			try {
				empty.signal();
			} finally {
				lock.unlock();
			}
		}
		
		@Override
		public void run() {
			while(!isStop) {
				while(queue.peek() != null) {
					String currKey = queue.poll();
					// The field is read once per key, so a concurrent onDestroyView cannot null it
					// between the check and the call.
					FriendListAdapter adapter = friendListAdapter;
					if (adapter == null) {
						// A null adapter ends only this drain; the thread then waits again until
						// stopMe sets isStop.
						break;
					}
					Integer value = adapter.getSortKeyIndex(currKey);
					if (value != null) {
						// The row index travels as the message's what value, so only ints reach
						// the UI thread.
						handler.sendEmptyMessage(value);
					}
				}
				lock.lock();
				try {
					while (!isStop && queue.peek() == null) {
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
		 * Created while the task is constructed in onCreateView, so the Handler binds to the UI
		 * thread's looper and setSelection runs there.
		 */
		private Handler handler = new Handler() { 
	        @Override
	        public void handleMessage(Message msg) { 
	        	int result = msg.what; 
	            // Negative indexes and a list already released by onDestroyView are ignored.
	            if(result >= 0 && list_friend_data != null) {
	            	list_friend_data.setSelection(result);
	            }
	        }
		};
	}
}
