/*
 * Shows the custom ring list with a vertical index bar beside it and a floating letter that
 * follows scrolling or touches on the bar. The adapter is built in a background AsyncTask and
 * attached in onPostExecute, and a SetListViewSelectionsTask thread is started at the same time.
 * Touching the bar turns the touched row into a key and queues it on that thread. The thread looks
 * up the list index through the adapter and posts it to a Handler, which scrolls the list on the
 * main thread. Item taps and clicks on a row's selecting view are forwarded to the owning
 * RingSelectActivity.
 */
package com.dalbemex.danke.reminder.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.CustomRingAdapter;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CustomRingFragment extends Fragment {
	private TextView txt_showchar_content;
	private LinearLayout layout_chartools_linear;
	private ListView listView;
	
	private RemindRing selectRing;
	private SetListViewSelectionsTask setSelectionTask;
	public CustomRingAdapter adapter;
	private RingSelectActivity activity;
	private float viewwidth, viewheight;
	private float eachHeight;
	/**
	 * True while a finger is on the index bar; the scroll listener then leaves the floating letter
	 * alone so it keeps showing the touched key.
	 */
	private boolean isFilingTools = false;
	
	private AbsListView.OnScrollListener customRingListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView paramAbsListView, int scrollState) {
			if (!isFilingTools) {
				// States 1 and 2 are the platform's touch-scroll and fling states; 0 is idle,
				// which hides the letter.
				if (scrollState == 2 || scrollState == 1) {
					txt_showchar_content.setVisibility(View.VISIBLE);
				} else if (scrollState == 0) {
					txt_showchar_content.clearAnimation();
					txt_showchar_content.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (!isFilingTools) {
				// The letter is the first character of the title of the item three rows below the
				// first visible one; nothing changes past the end of the list or for an empty
				// title.
				int showIndex = firstVisibleItem + 3;
				if (showIndex < totalItemCount) {
					RemindRing ring = adapter.getItem(showIndex);
					if(ring!=null && StringUtil.isNotNullOrEmpty(ring.ringTitle)){
						txt_showchar_content.setText(ring.ringTitle.substring(0, 1));
					}
				}
				// At the top or bottom of the list the letter is hidden entirely.
				if (view.getFirstVisiblePosition() == 0
						|| view.getLastVisiblePosition() == (totalItemCount - 1)) {
					txt_showchar_content.clearAnimation();
					txt_showchar_content.setVisibility(View.GONE);
				}
			}
		}
	};

	private View.OnTouchListener charOntouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The bar's size is read on the first touch, once layout has given it a size, and
			// split into 27 equal rows.
			if ((viewheight == 0) && (viewwidth == 0)) {
				viewheight = layout_chartools_linear.getHeight();
				viewwidth = layout_chartools_linear.getWidth();
				eachHeight = viewheight / 27f;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:// 抬手
				isFilingTools = false;
				txt_showchar_content.setVisibility(View.INVISIBLE);
				layout_chartools_linear.setBackgroundResource(0);
				break;
			default:
				break;
			}
			// Down and move both pick a key; up, handled above, releases the bar and clears its
			// background.
			if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == event.getAction()) {
				isFilingTools = true;
				txt_showchar_content.setVisibility(View.VISIBLE);
				layout_chartools_linear.setBackgroundColor(getResources().getColor(R.color.cb6b6b6));
				String returnVal = moveAndClickCharToolsShowChar(event.getX(), event.getY());
				if ((returnVal != null) && !returnVal.isEmpty()) {
					setSelectionTask.addToQueue(returnVal);
				}
			}
			return true;
		}
	};

	private String moveAndClickCharToolsShowChar(float x, float y) {
		String s = null;
		// Maps y to a child of the bar: with a height of 540, each row is 20, and y 45 gives
		// ceil(2.25) = 3, which is child 2. Points at or beyond the bar's edges return null and
		// are not queued.
		if ((y > 0) && (y < viewheight)) {
			int currIndex = (int) Math.ceil((double) y / eachHeight);
			s = ((TextView) layout_chartools_linear.getChildAt(currIndex - 1)).getText().toString();
			txt_showchar_content.setText(s);
		}
		return s;
	}

	public void refreshAdapter(RemindRing ring) {
		if (adapter != null) {
			adapter.setSelectedRing(ring);
			adapter.notifyDataSetChanged();
		}
	}

	public void clearSelectRing() {
		if (adapter != null) {
			adapter.setSelectingRing(null);
			adapter.setSelectedRing(null);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Empty constructor for the framework to recreate the fragment; the activity is then taken
	 * from getActivity in onCreateView, and selectRing stays null.
	 */
	public CustomRingFragment() {
	}

	public CustomRingFragment(RingSelectActivity activity,RemindRing selectRing) {
		this.activity = activity;
		this.selectRing = selectRing;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (activity == null) {
			activity = (RingSelectActivity) getActivity();
		}
		View view = inflater.inflate(R.layout.custom_ring_fragment, container,false);

		listView = (ListView) view.findViewById(R.id.listView);
		txt_showchar_content = (TextView) view.findViewById(R.id.txt_showchar_content);
		layout_chartools_linear = (LinearLayout) view.findViewById(R.id.layout_chartools_linear);
		layout_chartools_linear.setOnTouchListener(charOntouchListener);
		listView.setOnScrollListener(customRingListScrollListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				RemindRing rr = adapter.getItem(position);
				activity.onItemClick(rr);
				adapter.setSelectingRing(rr);
				adapter.notifyDataSetChanged();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Adapter creation runs off the main thread; until onPostExecute attaches it, adapter is
		// null and the selection thread skips keys.
		new CustomRingAsyncTask().execute();

		setSelectionTask = new SetListViewSelectionsTask();
		setSelectionTask.start();
	}

	@Override
	public void onDestroy() {
		if(setSelectionTask != null){
			setSelectionTask.stopMe();
			setSelectionTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Passed to the adapter; it reacts only to views with id selecting whose tag is a RemindRing.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.selecting:
				if(v.getTag()!=null && v.getTag() instanceof RemindRing){
					activity.onRingChecked((RemindRing)v.getTag(), false);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private class CustomRingAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			adapter = new CustomRingAdapter(activity,selectRing,listener);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(adapter!=null){
				listView.setAdapter(adapter);
			}
		}
	}

	/**
	 * Worker that turns index-bar keys into list positions. Keys go into a concurrent queue, and
	 * the condition wakes the thread when keys arrive or stopMe is called.
	 */
	class SetListViewSelectionsTask extends Thread {
		private final Lock lock = new ReentrantLock();
		private final Condition empty = lock.newCondition();
		private volatile boolean isStop = false;
		private Queue<String> queue = new ConcurrentLinkedQueue<String>();

		public SetListViewSelectionsTask() {
			super("RingSelectActivity_SetListViewSelectionsTask");
		}

		/**
		 * The key is queued before the signal, and the run loop checks for an empty queue under
		 * the same lock, so a key added just as the thread is about to wait still wakes it.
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

		/**
		 * Sets the flag first, then signals, so a waiting thread leaves its loop.
		 */
		public void stopMe() {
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
			while (!isStop) {
				String currKey = null;
				// All queued keys are drained, and each index found is sent as a message whose
				// what field is the position.
				while ((currKey = queue.poll()) != null) {
					if (adapter != null) {
						Integer value = adapter.getSortKeyIndex(currKey);
						if (value != null) {
							handler.sendEmptyMessage(value);
						}
					}
				}
				lock.lock();
				try {
					if (queue.isEmpty() && !isStop) {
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
		 * Created when the thread object is built in onActivityCreated, so it belongs to the main
		 * thread's looper and setSelection runs there; negative indexes are ignored.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				int result = msg.what;
				if (result >= 0) {
					listView.setSelection(result);
				}
			}
		};
	}

}
