/*
 * Shows friends as picture cells with names, sorted by name without regard to case. Two
 * caller-owned collections drive each cell: the list of selected friend ids shows the check mark,
 * and the status map's keys hide the invite-status icon. Photos load through a PhotoLoaderForHttp
 * that the caller pauses, resumes and destroys; after destroy the adapter no longer has a data
 * list.
 */
package com.dalbemex.danke.reminder.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AttendeeActivity;
import com.dalbemex.danke.reminder.model.Friend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AttendeeFriendFragmentAdapter extends BaseAdapter {
	private List<Friend> dataList;
	private LayoutInflater inflater;
	private AttendeeActivity mActivity;
	private PhotoLoaderForHttp photoLoader;
	private View image_view;
	/**
	 * Shared with the caller, which may change it; each bind does a linear contains check on it.
	 */
	public List<Integer> selectedFriendIds;
	/**
	 * Only key presence is read here; the values are not used.
	 */
	private final Map<Integer,Integer> selectedStatus;
	
	public class ViewHolder extends AbstractViewHolder {
		public ImageView menuImg, check_box, invite_status;
		public TextView txt_item_name;
		
	}

	public AttendeeFriendFragmentAdapter(AttendeeActivity mActivity,List<Integer> selectedFriendIds,Map<Integer,Integer> selectedStatus) {
		this.mActivity = mActivity;
		this.inflater = LayoutInflater.from(mActivity);
		this.dataList = new ArrayList<Friend>();
		this.selectedFriendIds = selectedFriendIds;
		this.selectedStatus = selectedStatus;
		photoLoader = new PhotoLoaderForHttp(mActivity, R.drawable.usersdefaulticon);
	}


	/**
	 * Nulls the data list and loader, so getCount, getView and setDataList must not run
	 * afterwards.
	 */
	@SuppressLint("ParserError")
	public void destroy() {
		photoLoader.stop();
		photoLoader = null;
		dataList = null;
		selectedFriendIds = null;
		inflater = null;
	}

	public void pauseLoader() {
		photoLoader.pause();
	}

	public void resumeLoader() {
		photoLoader.resume();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Friend getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the position, not the friend id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_item, null);
			image_view=convertView.findViewById(R.id.image_layout);
			// Width is rounded down to a multiple of three so each square picture area is exactly
			// a third of it: 1081 px becomes 1080 and gives 360 by 360.
			int width = mActivity.getScreen_width()- (mActivity.getScreen_width()%3);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width/3, width/3);
			image_view.setLayoutParams(params);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.menuImg = (ImageView) convertView.findViewById(R.id.picImg);
			holder.check_box = (ImageView) convertView.findViewById(R.id.check_box);
			holder.txt_item_name = (TextView) convertView.findViewById(R.id.item_name);
			holder.invite_status = (ImageView) convertView.findViewById(R.id.invite_status);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		Friend info = dataList.get(position);
		if(selectedFriendIds.contains(info.getId())){
			holder.check_box.setVisibility(View.VISIBLE);
		}else{
			holder.check_box.setVisibility(View.INVISIBLE);
		}
		photoLoader.loadPhoto(holder.menuImg,info);
		holder.txt_item_name.setText(info.getName());
		if(selectedStatus.containsKey(info.getId())){
			holder.invite_status.setVisibility(View.GONE);
		}else{
			holder.invite_status.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	public void setDataList(List<Friend> list) {
		// Replaces the data; a null list leaves it empty and still notifies.
		dataList.clear();
		if(list != null) {
			dataList.addAll(list);
			// Null friends sort first, then friends with null names, then the rest by lower-cased
			// name. The sort is stable, so "bob", "Alice" and a null-named friend end up in the
			// order null-named, "Alice", "bob".
			Collections.sort(dataList, new Comparator<Friend>() {
				@Override
				public int compare(Friend lhs, Friend rhs) {
					if (lhs == null) {
						return (rhs == null ? 0 : -1);
					} else if (rhs == null) {
						return 1;
					}
					String strLHS = lhs.getName();
					String strRHS = rhs.getName();
					if (strLHS == null && strRHS != null) {
						return -1;
					} else if (strLHS != null && strRHS == null) {
						return 1;
					} else if (strLHS == null && strRHS == null) {
						return 0;
					}
					return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
				}
			});
		}
		notifyDataSetChanged();
	}
}
