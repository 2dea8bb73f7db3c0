/*
 * Lists phone contacts for attendee picking, one row per contact, with a letter header wherever
 * the first sort letter changes. A contact with one phone is drawn in the row's own views. A
 * contact with several phones gets a nested ListView backed by AttendeePhoneAdapter, which reads
 * the name and photo from contactMap. Selection is only read from the caller's map of contact id
 * to selected phone ids. setContactList also rebuilds the letter index behind getSortKeyIndex, and
 * the caller pauses, resumes and finally destroys the shared photo loader.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.contact.ContactEntity;
import com.dalbemex.danke.reminder.contact.ContactEntity.PhoneEntity;
import com.dalbemex.danke.reminder.contact.ContactPhotoLoader;
import com.dalbemex.danke.reminder.util.ContactUtils;
import com.dalbemex.danke.reminder.util.DimenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttendeeContactFragementAdapter extends BaseAdapter {
	private final List<ContactEntity> contactList = new ArrayList<ContactEntity>();
	private LayoutInflater inflater;
	/**
	 * Must hold every contact that has more than one phone, since the inner adapter reads its name
	 * and photo here by contact id.
	 */
	private final Map<Long,ContactEntity> contactMap;
	private ContactPhotoLoader photoLoader;
	private Context context;
	/**
	 * Maps the upper-cased first sort-key letter, or "#" for a null or empty key, to the first
	 * position carrying it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Contact id to selected phone ids; a contact present as a key gets the selected name color
	 * even if its set is empty.
	 */
	private final Map<Long,Set<Long>> selectedContactIdList; 
	private final AdapterView.OnItemClickListener phoneItemClickListener;
	private int selectColor;//文字被选中颜色
	private int deSelectColor;//文字未选中颜色
	
	/**
	 * 构造方法，初始化所有数据
	 */
	public AttendeeContactFragementAdapter(Context con, Map<Long,Set<Long>> selectContactIdList , AdapterView.OnItemClickListener phoneItemClickListener,Map<Long,ContactEntity> contactMap){
		this.inflater = LayoutInflater.from(con);
		this.context = con;
		this.contactMap = contactMap;
		this.alphaIndexer = new HashMap<String, Integer>();
		this.selectedContactIdList = selectContactIdList;
		this.phoneItemClickListener = phoneItemClickListener;
		photoLoader = new ContactPhotoLoader(con, R.drawable.usersdefaulticon);
		selectColor = con.getResources().getColor(R.color.dalbemex_frame_common_blue_link);
		deSelectColor = con.getResources().getColor(R.color.dalbemex_common_color_black1);
	}
	
	public void pauseLoader() {
		photoLoader.pause();
	}
	
	public void resumeLoader() {
		photoLoader.resume();
	}
	
	/**
	 * After this the loader, inflater and index are null, so setContactList and getView must not
	 * be called again; getSortKeyIndex then returns -1.
	 */
	public void destroy() {
		photoLoader.stop();
		photoLoader = null;
		inflater = null;
		alphaIndexer = null;
	}
	
	/** set data */
	public void setContactList(List<ContactEntity> list) {
		// Only the first position for each letter is kept: sort keys "anna", "andy", "ben" in that
		// order give A to 0 and B to 2.
		contactList.clear();
		alphaIndexer.clear();
		if(list != null) {
			contactList.addAll(list);
			for(int i=0; i<contactList.size(); i++) {
				String sort_key = contactList.get(i).getSort_key();
				if(sort_key != null && !sort_key.equals("")){
					sort_key=sort_key.substring(0, 1).toUpperCase(); 
				}else{
					sort_key="#";
				}
				if(!alphaIndexer.containsKey(sort_key)) {
					alphaIndexer.put(sort_key, i);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return contactList.size();
	}
	
	@Override
	public ContactEntity getItem(int position) {
		return contactList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// A position past the end yields 0 instead of throwing.
		return (position < getCount() ? contactList.get(position).getId() : 0L);
	}
	
	private final class ViewHolder{
		public View singlePhone;
		public ImageView cl_thumnail;
		public TextView cl_displayname;
		TextView number;
		public TextView typeName;
		public TextView alpha;
		public ImageView check_box;
		public ListView phoneList;
	}
	
	
	/**
	 * An exact letter hit returns its position; otherwise check falls back to the nearest earlier
	 * letter. With A at 0 and C at 5, asking for "B" returns 0; a null key or a destroyed adapter
	 * returns -1.
	 */
	public Integer getSortKeyIndex(String sort_key) {
		return (alphaIndexer != null && sort_key != null) 
			? (
				alphaIndexer.containsKey(sort_key)
					? alphaIndexer.get(sort_key)
					: check(sort_key, alphaIndexer)
			) : -1 ;
	}
	
	/**
	 * True only when the contact has a selection set and that set holds the phone id.
	 */
	public boolean phoneIsSelect(Long contactId,Long phoneId){
		Set<Long> idSet =  selectedContactIdList.get(contactId);
		if(idSet != null){
			return idSet.contains(phoneId);
		}
		return false;
	}
	
	/** nearest preceding letter present in the index, or 0 */
	private Integer check(String sort_key , HashMap<String, Integer> indexer) {
		Integer value = 0;
		char startLetters = sort_key.charAt(0);
		// Steps down from the key's first character while it stays within A to Z, so "#", digits
		// or lower-case letters end the loop at once and give 0.
		for(char i=startLetters;i>='A' && i<='Z';i--) {
			String index = i+"";
			if(indexer.containsKey(index)) {
				value = indexer.get(index);
				break;
			}
		}
		return value;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up once per inflated row and cached in the tag for recycled rows.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.attendee_phone_item, null);
			holder = new ViewHolder(); 
			holder.singlePhone = convertView.findViewById(R.id.single_phone_layout);
			holder.cl_thumnail = (ImageView) convertView.findViewById(R.id.cl_thumnail);
			holder.cl_displayname = (TextView) convertView.findViewById(R.id.cl_displayname);
			holder.number = (TextView) convertView.findViewById(R.id.cl_number);
			holder.typeName = (TextView) convertView.findViewById(R.id.type_name);
			holder.alpha = (TextView) convertView.findViewById(R.id.cl_alpha);
			holder.check_box = (ImageView) convertView.findViewById(R.id.check_box);
			holder.phoneList = (ListView) convertView.findViewById(R.id.multi_phone_List);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		ContactEntity info = contactList.get(position);
		Long contactId = (long)info.getId();
		//判断联系人单个电话还是多个电话
		List<PhoneEntity> phones = info.getPhones();
		// Index 0 is read for every contact, so each contact must have at least one phone.
		Long phoneId = (long)phones.get(0).getId();
		if(phones.size() == 1){
			holder.singlePhone.setVisibility(View.VISIBLE);
			// Clears the nested list so a recycled row that last showed a multi-phone contact does
			// not keep its adapter.
			holder.phoneList.setAdapter(null);
			holder.phoneList.setVisibility(View.GONE);
			holder.number.setText(phones.get(0).getNumber());
			holder.typeName.setText(Phone.getTypeLabelResource(phones.get(0).getType()));
			// The placeholder is set before loadPhoto so a recycled row does not start with the
			// previous contact's picture.
			holder.cl_thumnail.setImageResource(R.drawable.usersdefaulticon);
			photoLoader.loadPhoto(holder.cl_thumnail, info.getPhoto_id());
			holder.cl_displayname.setText(info.getName());
			// The name shows as selected when the contact is a key in the selection map; number,
			// type and check mark follow this one phone's own state.
			if(selectedContactIdList.containsKey((long)info.getId())){
				holder.cl_displayname.setTextColor(selectColor);
			}else{
				holder.cl_displayname.setTextColor(deSelectColor);
			}
			if(phoneIsSelect(contactId,  phoneId)){
				holder.number.setTextColor(selectColor);
				holder.typeName.setTextColor(selectColor);
				holder.check_box.setImageResource(R.drawable.icon_check);
			}else {
				holder.number.setTextColor(deSelectColor);
				holder.typeName.setTextColor(deSelectColor);
				holder.check_box.setImageResource(R.drawable.icon_uncheck);
			}
		}else{
			holder.singlePhone.setVisibility(View.GONE);
			// A fresh inner adapter is made on each bind; its getItemId returns the contact id, so
			// the shared phoneItemClickListener receives the contact id as id and the phone index
			// as position.
			holder.phoneList.setAdapter(new AttendeePhoneAdapter(contactId,phones));
			LinearLayout.LayoutParams params = (LayoutParams) holder.phoneList.getLayoutParams();
			// Fixes the nested list's height to 56dp per phone so all numbers fit inside the outer
			// row; three phones get three times the 56dp pixel height.
			params.height = DimenUtil.dip2px(context, 56) * phones.size();
			holder.phoneList.setLayoutParams(params);
			holder.phoneList.setVisibility(View.VISIBLE);
			//设置点击事件监听器
			holder.phoneList.setOnItemClickListener(phoneItemClickListener);
		}
		// The header shows when this row's letter differs from the previous row's; the first row
		// is compared with a single space.
		String currentStr = ContactUtils.getAlpha(info.getSort_key());
        String previewStr = (position - 1) >= 0 ? ContactUtils.getAlpha(contactList.get(position - 1).getSort_key()) : " ";
        if (!previewStr.equals(currentStr)) {
        	holder.alpha.setVisibility(View.VISIBLE);
            holder.alpha.setText(currentStr);
        } else {
            holder.alpha.setVisibility(View.GONE);
        }
		return convertView;
	}
	
	/**
	 * Rows for each phone of one contact; getItem returns the position itself.
	 */
	private class AttendeePhoneAdapter extends BaseAdapter{
		private final List<PhoneEntity> phones;
		private final Long contactId;
		public AttendeePhoneAdapter(Long contactId,List<PhoneEntity> phones){
			this.phones = phones;
			this.contactId = contactId;
		}
		
		@Override
		public int getCount() {
			return phones.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return contactId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.attendee_phone_item_inner, null);
				holder = new ViewHolder();
				holder.cl_thumnail = (ImageView) convertView.findViewById(R.id.cl_thumnail);
				holder.cl_displayname = (TextView) convertView.findViewById(R.id.cl_displayname);
				holder.number = (TextView) convertView.findViewById(R.id.cl_number);
				holder.typeName = (TextView) convertView.findViewById(R.id.type_name);
				holder.check_box = (ImageView) convertView.findViewById(R.id.check_box);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			ContactEntity info = contactMap.get(contactId);
			PhoneEntity phone = phones.get(position);
			Long phoneId = (long)phone.getId();
			// Only the first phone row shows the photo and name, so the contact appears once above
			// its numbers; later rows hide them, which also resets recycled views.
			if(position == 0){
				holder.cl_thumnail.setVisibility(View.VISIBLE);
				holder.cl_displayname.setVisibility(View.VISIBLE);
				holder.cl_thumnail.setImageResource(R.drawable.usersdefaulticon);
				photoLoader.loadPhoto(holder.cl_thumnail, info.getPhoto_id());
				holder.cl_displayname.setText(info.getName());
				if(selectedContactIdList.containsKey(contactId)){
					holder.cl_displayname.setTextColor(selectColor);
				}else{
					holder.cl_displayname.setTextColor(deSelectColor);
				}
			}else{
				holder.cl_thumnail.setVisibility(View.GONE);
				holder.cl_displayname.setVisibility(View.GONE);
			}
			
			holder.number.setText(phone.getNumber());
			holder.typeName.setText(Phone.getTypeLabelResource(phone.getType()));
			if(phoneIsSelect(contactId, phoneId)){
				holder.number.setTextColor(selectColor);
				holder.typeName.setTextColor(selectColor);
				holder.check_box.setImageResource(R.drawable.icon_check);
			}else{
				holder.number.setTextColor(deSelectColor);
				holder.typeName.setTextColor(deSelectColor);
				holder.check_box.setImageResource(R.drawable.icon_uncheck);
			}
			return convertView;
		}
	}
}
