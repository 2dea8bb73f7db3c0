/*
 * Shows invited attendees in a grid, each cell holding a photo, a name and a close button. Friends
 * get their photo through the HTTP loader from the attendee's friend object, and other attendees
 * are looked up in the contact map by contactId to get a contact photo. Pressing close passes the
 * attendee to the RefreshFragment callback.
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
import com.dalbemex.danke.reminder.activity.AttendeeActivity;
import com.dalbemex.danke.reminder.contact.ContactEntity;
import com.dalbemex.danke.reminder.contact.ContactPhotoLoader;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.model.Attendee;

import java.util.List;
import java.util.Map;

public class InvitedAttendeeAdapter extends BaseAdapter {
	private PhotoLoaderForHttp photoLoader_friend;
	private ContactPhotoLoader photoLoader_contact;
	private LayoutInflater inflater;
	private Context mContext;
	private List<Attendee> attendees;
	private int friend_selected_item_size;
	private AttendeeActivity.RefreshFragment refreshFragment;
	private Map<Long, ContactEntity> contactMap;

	public InvitedAttendeeAdapter(Context context,Map<Long, ContactEntity> mContactMap, AttendeeActivity.RefreshFragment rf,List<Attendee> nattendees, int item_size) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		attendees = nattendees;
		contactMap = mContactMap;
		refreshFragment = rf;
		friend_selected_item_size = item_size;
		photoLoader_friend = new PhotoLoaderForHttp(context,R.drawable.default_icon);
		photoLoader_contact = new ContactPhotoLoader(context,R.drawable.default_icon);
	}
	
	@Override
	public int getCount() {
		return attendees.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the position itself, not the Attendee, so the attendee has to be read from the list
	 * by that position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Attendee attendee = attendees.get(position);
		ViewHolder holder;
		if(view==null){
			view = inflater.inflate(R.layout.invited_grid_item, null);
			holder = new ViewHolder();
			view.setTag(holder);
			holder.img_icon = (ImageView)view.findViewById(R.id.invited_item_image);
			holder.img_close = (ImageView)view.findViewById(R.id.invited_item_close);
			holder.txt_item_name = (TextView)view.findViewById(R.id.invited_item_name);
		}else {
			holder = (ViewHolder)view.getTag();
		}
		// Non-friend attendees need an entry in contactMap for their contactId, because the entry
		// is read without a check.
		if (attendee.type == AttendeeType.FRIEND) {
			photoLoader_friend.loadPhoto(holder.img_icon,attendee.friend);
			holder.txt_item_name.setText(attendee.friend.getName());
		}else {
			photoLoader_contact.loadPhoto(holder.img_icon,contactMap.get(attendee.contactId).getPhoto_id());
			holder.txt_item_name.setText(attendee.name);
		}
		
		// Set on every bind, so a reused cell reports the attendee now at this position.
		holder.img_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshFragment.refreshFragementData(attendee);
			}
		});
		return view;
	}
	
	/**
	 * Holds a cell's views in the view tag, so recycled cells skip findViewById.
	 */
	public class ViewHolder{
		public ImageView img_icon;
		public ImageView img_close;
		public TextView txt_item_name;
	}
	
}
