/*
 * Shows friends in a grid loaded from FriendDBService by an AsyncTask behind a progress dialog.
 * Tapping a friend toggles its id in the adapter's selectedFriendIds, flips the row's check box
 * and notifies the host activity. The caller's selection list and status map go to the adapter
 * created in onActivityCreated, which needs the grid found in onCreateView. onDestroyView cancels
 * the load, dismisses its dialog and releases the adapter.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.AttendeeFriendFragmentAdapter;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.List;
import java.util.Map;

public class AttendeeFriendFragment extends Fragment {

	private GridView listView;
	public AttendeeFriendFragmentAdapter adapter;
	private IFriendDBService friendService;

	private AttendeeActivity mActivity;
	private String searchKey;
	private GetDataTask getDataTask;
	private final List<Integer> selectedFriendIdList;
	private final Map<Integer, Integer> selectedStatus;
	private AttendeeActivity.RefreshSelectedAtendee refreshSelectedAtendee;
	
	public AttendeeFriendFragment(
			List<Integer> selectedFriendIdList,
			Map<Integer, Integer> selectedStatus,
			AttendeeActivity.RefreshSelectedAtendee refreshSelectedAtendee) {
		this.selectedFriendIdList = selectedFriendIdList;
		this.selectedStatus = selectedStatus;
		this.refreshSelectedAtendee = refreshSelectedAtendee;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (AttendeeActivity) getActivity();

		View view = inflater.inflate(R.layout.ar_fragment_danke_friends,
				container, false);

		listView = (GridView) view.findViewById(R.id.gridview_friends);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The check box is flipped directly on the tapped row's view holder instead of
				// redrawing the grid; 3003 is reported on deselect and 2730 on select.
				Friend obj = adapter.getItem(position);
				AttendeeFriendFragmentAdapter.ViewHolder holder = (AttendeeFriendFragmentAdapter.ViewHolder) view.getTag();
				if (adapter.selectedFriendIds.contains(obj.getId())) {
					adapter.selectedFriendIds.remove(obj.getId());
					holder.check_box.setVisibility(View.INVISIBLE);
					refreshSelectedAtendee.refreshAttendee(3003);
				} else {
					adapter.selectedFriendIds.add(obj.getId());
					holder.check_box.setVisibility(View.VISIBLE);
					refreshSelectedAtendee.refreshAttendee(2730);
				}
				
				FlurryUtil.onEvent(mActivity , "PartnerSetting_SelectFriend" , null);
			}
			
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		adapter = new AttendeeFriendFragmentAdapter(mActivity, selectedFriendIdList, selectedStatus);
		
		listView.setAdapter(adapter);
		listView.setOnScrollListener(contactListScrollListener);

		// friendService must be assigned before GetDataTask is built, because the task's
		// constructor copies the field into its own service.
		friendService = new FriendDBService(mActivity);
		getDataTask = new GetDataTask(mActivity, searchKey);
		getDataTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		adapter.destroy();
		adapter = null;
		
		listView = null;
		// A cancelled AsyncTask skips onPostExecute, which is where the dialog normally closes, so
		// the dialog is dismissed here instead.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			if (getDataTask.dialog != null) {
				getDataTask.dialog.dismiss();
				getDataTask.dialog = null;
			}
			getDataTask = null;
		}
		mActivity = null;
		friendService = null;
		searchKey = null;
		super.onDestroyView();
	}
	

	private class GetDataTask extends AsyncTask<Void, Void, List<Friend>> {
		private String key;
		private ProgressDialog dialog;
		private final IFriendDBService service;

		public GetDataTask(Context context, String key) {
			dialog = new ProgressDialog(context);
			this.key = key;
			this.service = friendService;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(
					R.string.ac_message_loading));
			dialog.show();
		}

		@Override
		protected List<Friend> doInBackground(Void... params) {
			List<Friend> list;
			// If StringUtil.isNullOrEmpty(key) holds, getAllFriends loads every friend; otherwise
			// getFriendsByName looks them up by the key.
			if (StringUtil.isNullOrEmpty(key)) {
				list = service.getAllFriends();
			} else {
				list = service.getFriendsByName(key);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Friend> result) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// adapter is null once the view is destroyed, so a result that arrives late is
			// dropped.
			if (adapter != null) {
				adapter.setDataList(result);
			}
		}
	}
	private AbsListView.OnScrollListener contactListScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The adapter's loader pauses only during flings and resumes on touch scrolling or
			// idle.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				if (adapter != null) {
					adapter.pauseLoader();
				}
			} else {
				if (adapter != null) {
					adapter.resumeLoader();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Redraws the grid from the current selection; adapter is set only between onActivityCreated
	 * and onDestroyView, so call it only in that window.
	 */
	public void refreshData() {
		adapter.notifyDataSetChanged();
	}


}
