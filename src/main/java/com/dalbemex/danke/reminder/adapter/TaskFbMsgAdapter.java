/*
 * Lists responses to a scheduling event, one row per SchedulingEvent: the friend id in
 * parentheses, the user name, an optional description, a state label, and an avatar. Rows are
 * recycled through a ViewHolder kept as the view's tag, and avatars are fetched by
 * PhotoLoaderForHttp using the friend record that FriendDBService finds by server id. destroy()
 * stops that loader when the owner calls it.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.model.SchedulingEvent;

import java.util.ArrayList;

public class TaskFbMsgAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<SchedulingEvent> dataList;
	private LayoutInflater mInflater;
	private IFriendDBService friendService;
	private PhotoLoaderForHttp photoLoader;

	public TaskFbMsgAdapter(Context mContext) {
		this.mContext = mContext;
		mInflater = LayoutInflater.from(this.mContext);
		friendService = new FriendDBService(this.mContext);
		photoLoader = new PhotoLoaderForHttp(this.mContext,
				R.drawable.head_default);
		dataList = new ArrayList<SchedulingEvent>();
	}

	public ArrayList<SchedulingEvent> getDataList() {
		return dataList;
	}

	/**
	 * Keeps the passed list by reference rather than copying it, after clearing the one currently
	 * held; a null argument leaves the adapter with an empty list.
	 */
	public void setDataList(ArrayList<SchedulingEvent> dataList) {
		this.dataList.clear();
		if (dataList != null) {
			this.dataList = dataList;
		}
		notifyDataSetChanged();
	}

	public void destroy() {
		photoLoader.stop();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.task_fb_msg_item, null);
			holder = new ViewHolder();
			holder.txt_task_fb_id = (TextView) convertView
					.findViewById(R.id.txt_task_fb_id);
			holder.txt_task_fb_name = (TextView) convertView
					.findViewById(R.id.txt_task_fb_name);
			holder.txt_task_fb_reject = (TextView) convertView
					.findViewById(R.id.txt_task_fb_reject);
			holder.txt_task_item_state = (TextView) convertView
					.findViewById(R.id.txt_task_item_state);
			holder.img_task_fb_item_head = (ImageView) convertView
					.findViewById(R.id.img_task_fb_item_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SchedulingEvent task = dataList.get(position);
		holder.txt_task_fb_id.setText("(" + task.friendId + ")");
		holder.txt_task_fb_name.setText(task.userName);
		// The description row is hidden for a null or empty description and shown with the text
		// otherwise.
		if (task.des == null || task.des.equals("")) {
			holder.txt_task_fb_reject.setVisibility(View.GONE);
		} else {
			holder.txt_task_fb_reject.setVisibility(View.VISIBLE);
			holder.txt_task_fb_reject.setText(task.des);
		}
		// A state that matches none of these five values leaves the label as it was from the row's
		// earlier use.
		if (task.state == SchedulingState.ACCEPT.getValue()) {
			holder.txt_task_item_state.setText(R.string.fb_state_accepted);
		} else if (task.state == SchedulingState.REJECT.getValue()) {
			holder.txt_task_item_state.setText(R.string.fb_state_rejected);
		} else if (task.state == SchedulingState.Receiver.getValue()) {
			holder.txt_task_item_state.setText(R.string.fb_state_received);
		} else if (task.state == SchedulingState.Readed.getValue()) {
			holder.txt_task_item_state.setText(R.string.fb_state_read);
		} else if (task.state == SchedulingState.Reminded.getValue()) {
			holder.txt_task_item_state.setText(R.string.fb_state_reminded);
		}
		// The default avatar is set first so that a recycled row shows no earlier friend's photo
		// while the new one loads.
		holder.img_task_fb_item_head
				.setImageResource(R.drawable.avatar_default);
		// A friendId of 0 skips the lookup and keeps the default avatar; otherwise the id is
		// turned into a string for the server-id lookup.
		if (task.friendId != 0) {
			photoLoader.loadPhoto(holder.img_task_fb_item_head,
					friendService.getFriendByServerId(task.friendId + ""));
		}
		return convertView;
	}

	/**
	 * Caches the row's views so that findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		TextView txt_task_fb_id;
		TextView txt_task_fb_name;
		TextView txt_task_fb_reject;
		TextView txt_task_item_state;
		ImageView img_task_fb_item_head;
	}

}
