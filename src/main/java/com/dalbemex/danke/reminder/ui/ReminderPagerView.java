/*
 * Shows one reminder task as a page in one of three layouts chosen by its categoryId: a holiday
 * card for 3, a get-up alarm card for 8, and a general dialog for time, address and call reminders
 * otherwise. initView inflates the layout, stores its widgets in fields, registers this view as
 * their click listener, attaches it and then calls fillData, which picks the matching fill method
 * by the same categoryId test. onClick passes the user's choice to the ReminderEvent given to
 * initView, and most branches also log an analytics event through FlurryUtil. The widget fields,
 * taskObj and reminderEvent are shared by all methods, so initView must run before fillData or any
 * click.
 */
package com.dalbemex.danke.reminder.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainFloatActivity;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.RemindStatus;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.map.BaiduMapActivity;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.task.ReminderTaskView;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The view is its own click listener, so every button of whichever layout is inflated goes through
 * the single onClick switch keyed by view id.
 */
public class ReminderPagerView extends FrameLayout implements View.OnClickListener{


	private TextView pop_message_tip, text_delay;
	private TextView pop_address_tip;
	private TextView remind_subject, remind_date, remind_address;
	private View linear_address, time_bar;
	private TextView text_iKonw;
	private View layout_friend_notes;
	private View linear_icon;
	private TextView remind_person;
	private TextView remind_detail, remind_from_friend, remind_mapping;
	private ImageView img_cut_line;
	private ImageView view_adress, view_time, line;
	private TextView getup_date;
	/**
	 * Task currently shown; set by initView and read by every fill and click method.
	 */
	private Task taskObj;
	private TextView getup_time;
	private TextView getup_iKonw;
	private TextView getup_close;
	private TextView getup_continue;
	private TextView get_up_title;
	private ImageView remind_icon_img;
	private ImageView getup_icon_img;
	private Friend friend;
	/**
	 * Set by fillDataRemind from whether the task has notes or participators; together they decide
	 * which separator icons stay visible.
	 */
	private boolean isNote = false, isPerson = false;
	private FriendDBService friendDBService;
	private Context context;
	/**
	 * Receives the user's actions such as acknowledge, postpone, show notes or snooze; set by
	 * initView.
	 */
	private MainFloatActivity.ReminderEvent reminderEvent;
	private LayoutInflater inflater;
	private View reminder_icon_bar;
	private TextView divide_line;
	private TextView response_call;
	private ImageView img_cut_line_call;
	/**
	 * Layout added by the latest initView, kept so that a later initView on the same page can
	 * remove it first.
	 */
	private View contentView;
	private TextView response_address_know;
	private TextView holidays_subject;
	private ImageView holidays_icon_img;
	private TextView holidays_date;
	private LinearLayout hoidays_response;



	/**
	 * Each constructor only stores the context and a LayoutInflater; no layout exists until
	 * initView.
	 */
	public ReminderPagerView(Context context) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public ReminderPagerView(Context context, AttributeSet attrs){
		super(context,attrs);
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	public ReminderPagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Binds a task to this page, replacing any layout from an earlier call, and fills it at once.
	 */
	public void initView(Task taskObj, MainFloatActivity.ReminderEvent reminderEvent) {
		this.reminderEvent = reminderEvent;
		this.taskObj = taskObj;
		// The "exsit" tag marks that a layout was already added, so reusing the page for another
		// task drops the old layout instead of stacking a second one above it.
		if(getTag()!=null && getTag().toString().equals("exsit")){
			removeView(contentView);
			setTag("exsit");
		}
		
		// Holiday tasks have a single clickable response row.
		if(taskObj.categoryId == 3){
			contentView = inflater.inflate(R.layout.item_holidys, null);
			initHolidays(contentView);
			hoidays_response.setOnClickListener(this);

		}else if (taskObj.categoryId == 8){
			contentView = inflater.inflate(R.layout.getup_first, null);
			// A TurnOff sleep type builds the get-up card without snooze, showing only the
			// acknowledge button; every other sleep type shows close and continue.
			if(taskObj.sleepTimeType == SleepWhileType.TurnOff.getValue()){
				initGetup(contentView,false);
			}else{
				initGetup(contentView,true);
			}
			getup_close.setOnClickListener(this);
			getup_continue.setOnClickListener(this);
			getup_iKonw.setOnClickListener(this);
		}else{
			// Every other category uses the general dialog; fillDataRemind decides per remind type
			// which of these widgets are visible.
			contentView = inflater.inflate(R.layout.pop_remind_dialog, null);
			
			reminder_icon_bar = contentView.findViewById(R.id.remind_icon_bar);
			
			pop_address_tip = (TextView) contentView.findViewById(R.id.pop_address_tip);
			remind_subject = (TextView) contentView.findViewById(R.id.remind_subject);
			remind_from_friend = (TextView)contentView.findViewById(R.id.remind_from_friend);
			remind_address = (TextView)contentView.findViewById(R.id.remind_address);
			remind_mapping = (TextView)contentView.findViewById(R.id.remind_mapping);
			time_bar = contentView.findViewById(R.id.time_bar);
			remind_date = (TextView)contentView.findViewById(R.id.remind_date);
			remind_icon_img = (ImageView)contentView.findViewById(R.id.remind_icon_img);
			remind_detail = (TextView)contentView.findViewById(R.id.remind_detail);
			view_time = (ImageView)contentView.findViewById(R.id.view);
			response_address_know = (TextView)contentView.findViewById(R.id.response_addresee_know);
			img_cut_line = (ImageView)contentView.findViewById(R.id.img_cut_line);
			img_cut_line_call = (ImageView)contentView.findViewById(R.id.img_cut_line_call);
			pop_message_tip = (TextView) contentView.findViewById(R.id.pop_message_tip);
			view_adress = (ImageView) contentView.findViewById(R.id.view_adress);
			linear_icon = contentView.findViewById(R.id.linear_icon);
			layout_friend_notes = contentView.findViewById(R.id.layout_friend_notes);
			line = (ImageView) contentView.findViewById(R.id.line);
			remind_person = (TextView) contentView.findViewById(R.id.remind_person);
			text_iKonw = (TextView) contentView.findViewById(R.id.text_iKonw);
			response_call = (TextView)contentView.findViewById(R.id.response_call);
			text_delay = (TextView)contentView.findViewById(R.id.text_delay);
			linear_address = contentView.findViewById(R.id.linear_address);

			// The icon box size comes from Setting, while setMargins takes raw pixel values.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Setting.getIconWidth(context), Setting.getIconHeight(context));
			params.setMargins(18, 3, 0, 5);
			linear_icon.setLayoutParams(params);

			remind_mapping.setOnClickListener(this);
			remind_detail.setOnClickListener(this);
			remind_person.setOnClickListener(this);
			text_iKonw.setOnClickListener(this);
			text_delay.setOnClickListener(this);
			response_address_know.setOnClickListener(this);
			linear_address.setOnClickListener(this);
			response_call.setOnClickListener(this);
		}

		// Added before fillData, and tagged so the next initView knows to remove it.
		addView(contentView);
		setTag("exsit");
		fillData();
	}

	/**
	 * Only looks up the holiday widgets; fillDateHolidays sets their content.
	 */
	private void initHolidays(View contentView) {
		holidays_subject=(TextView)contentView.findViewById(R.id.holidays_subject);
		holidays_icon_img=(ImageView)contentView.findViewById(R.id.holidays_icon_img);
		holidays_date=(TextView)contentView.findViewById(R.id.holidays_date);
		hoidays_response=(LinearLayout)contentView.findViewById(R.id.hoidays_response);

	}

	/**
	 * With sleepWhile true, close and continue are shown with the divider between them and the
	 * single acknowledge button is hidden; false is the reverse.
	 */
	private void initGetup(View contentView,boolean sleepWhile) {
		// reminder_icon_bar and img_cut_line are the same fields the general dialog uses, so they
		// refer to whichever layout was inflated last.
		reminder_icon_bar = contentView.findViewById(R.id.remind_icon_bar);
		divide_line = (TextView)contentView.findViewById(R.id.divide_line);

		getup_date = (TextView)contentView.findViewById(R.id.getup_date);
		getup_time = (TextView)contentView.findViewById(R.id.getup_time);
		getup_icon_img = (ImageView)contentView.findViewById(R.id.getup_icon_img);
		getup_close = (TextView)contentView.findViewById(R.id.getup_close);
		img_cut_line = (ImageView)contentView.findViewById(R.id.img_cut_line);
		getup_continue = (TextView)contentView.findViewById(R.id.getup_continue);
		get_up_title = (TextView)contentView.findViewById(R.id.get_up_title);
		getup_iKonw = (TextView)contentView.findViewById(R.id.getup_iKonw);
		
		if(sleepWhile){
			getup_iKonw.setVisibility(View.GONE);
			getup_close.setVisibility(View.VISIBLE);
			img_cut_line.setVisibility(View.VISIBLE);
			getup_continue.setVisibility(View.VISIBLE);
		}else{
			getup_iKonw.setVisibility(View.VISIBLE);
			getup_close.setVisibility(View.GONE);
			img_cut_line.setVisibility(View.GONE);
			getup_continue.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Repeats the categoryId test of initView, so it fills the widgets of the layout initView
	 * inflated for the same task.
	 */
	public void fillData(){
		if(taskObj.categoryId == 3){
			fillDateHolidays();
		}else	if(taskObj.categoryId == 8){
			fillGetup();
		}else{
			fillDataRemind();
		}

	}

	/**
	 * Date and time texts are set only when startTime exists; the icon bar and divider start
	 * hidden and appear only when a stamp can be shown.
	 */
	private void fillGetup() {
		if(taskObj.startTime != null){
			getup_date.setText(getDateStr(taskObj.startTime));
			getup_time.setText(getTimeStr(taskObj.startTime));	
		}
		get_up_title.setText(taskObj.subject);
		String stampValue = taskObj.stampValue;
		reminder_icon_bar.setVisibility(View.GONE);
		divide_line.setVisibility(GONE);
		if (stampValue != null && taskObj.stampType != null) {
			TaskStampType _stampType = TaskStampType.getTaskStamp(taskObj.stampType.getValue());
			// A STAMP value names a drawable resource; id 0 means no drawable has that name, so
			// the default reminder icon is used.
			if (_stampType == TaskStampType.STAMP) {
				if (StringUtil.isNotNullOrEmpty(stampValue)) {
					divide_line.setVisibility(View.VISIBLE);
					reminder_icon_bar.setVisibility(View.VISIBLE);
					int resId = ResourceUtil.getResourceIdByNameAndType(context, stampValue,
							ResourceUtil.ResourceType.drawable);
					if(resId != 0){
						getup_icon_img.setScaleType(ImageView.ScaleType.CENTER);
						getup_icon_img.setBackgroundResource(resId);
					}else{
						getup_icon_img.setScaleType(ImageView.ScaleType.CENTER);
						getup_icon_img.setBackgroundResource(R.drawable.ic_reminder_default);
					}
				}
			} else if (_stampType == TaskStampType.PHOTO) {
				// For PHOTO, the value is a file name in the stamp temp folder; if the file is
				// missing, bar and divider stay hidden.
				if (StringUtil.isNotNullOrEmpty(stampValue)) {
					File file = new File(Config.getStampTempPath()
							+ File.separator + stampValue);
					if (file.exists()) {
						divide_line.setVisibility(View.VISIBLE);
						reminder_icon_bar.setVisibility(View.VISIBLE);
						getup_icon_img.setScaleType(ImageView.ScaleType.CENTER);
						ViewUtil.setViewBackground(getup_icon_img,Drawable.createFromPath(file.getAbsolutePath()));
						
					}
				}

			}

		}

	}
	/**
	 * Looks up the holiday by the task's dataHash and prefers its server title and image, falling
	 * back to the task subject and the built-in icon.
	 */
	private void fillDateHolidays() {
		if(taskObj.startTime != null){
			holidays_date.setText(TaskUtil.getTaskTimeStr(taskObj.startTime,context));
		}
		HolidayService holidayService=new HolidayService(getContext());
		Holiday holiday = holidayService.getHolidayByCode(taskObj.dataHash);
		String title = null;
		File imageFile = null;
		if(holiday!=null) {
			// Only records with version above -1 supply title and image; for example version 0
			// uses serverTitle, while version -1 falls back to the task subject.
			if (holiday.version > -1) {
				title = holiday.serverTitle;
				if(StringUtil.isNotNullOrEmpty(holiday.imagePath))
				imageFile = new File(holiday.imagePath);
			}
		}
		if(StringUtil.isNotNullOrEmpty(title)){
			holidays_subject.setText(title);
		}else{
			holidays_subject.setText(taskObj.subject);
		}
		// An empty imagePath or a file no longer on disk also leaves the default holiday icon.
		if (imageFile!=null && imageFile.exists()) {
			ViewUtil.setViewBackground(holidays_icon_img,Drawable.createFromPath(imageFile.getAbsolutePath()));
		} else {
			holidays_icon_img.setBackgroundResource(R.drawable.friend_reminds_icon);
		}
	}
	/**
	 * Sets the dialog up per remind type (time, address or call), then fills subject, place, time,
	 * notes, participants and stamp icon, which apply to all types.
	 */
	private void fillDataRemind() {
		// The creator id is looked up as a string; when creator is null the friend field keeps
		// whatever an earlier call stored.
		if(taskObj.creator != null){
			friendDBService = new FriendDBService(context);
			friend = friendDBService.getFriendByServerId(String.valueOf(taskObj.creator));
		}
		remind_from_friend.setVisibility(View.GONE);
		// Time reminders show acknowledge and postpone and hide the address and call controls.
		if(taskObj.remind_type == RemindStatus.TimeRemind.getValue()){
			// Both times are cut to whole minutes, so a task due within the current minute still
			// gets the upcoming tip: now 600000 ms and due 659999 ms are both minute 10, and 10 <
			// 10 is false.
			long nowMinute = System.currentTimeMillis() / 60000L;
			Calendar mCalendar = Calendar.getInstance();
			// Without a dueTime the calendar keeps the current time, so the upcoming tip is shown.
			if(taskObj.dueTime != null){
				mCalendar.setTimeInMillis(taskObj.dueTime);
			}
			long taskMinue = mCalendar.getTimeInMillis() / 60000L;
			if (taskMinue < nowMinute) {
				pop_message_tip.setText(getResources().getString(R.string.reminder_time_pass_tip));
			} else {
				pop_message_tip.setText(getResources().getString(R.string.reminder_time_tip));
			}

			text_iKonw.setVisibility(VISIBLE);
			text_delay.setVisibility(VISIBLE);
			text_iKonw.setBackgroundResource(R.drawable.btn_sl);
			img_cut_line.setVisibility(VISIBLE);
			response_address_know.setVisibility(GONE);
			pop_address_tip.setVisibility(GONE);
			response_call.setVisibility(GONE);
			img_cut_line_call.setVisibility(GONE);
			// The "from friend" line appears only for tasks this user does not own whose creator
			// is a known friend with a name.
			if(!taskObj.isOwner && friend != null && StringUtil.isNotNullOrEmpty(friend.getName())){
				remind_from_friend.setVisibility(View.VISIBLE);
				remind_from_friend.setText(getResources().getString(R.string.reminder_return, friend.getName()));
			}
		}else if(taskObj.remind_type == RemindStatus.AddressRemind.getValue()){
			if(taskObj.place != null){
				// Places longer than 10 characters are cut to their first 10 in the tip; a
				// 14-character place shows its first 10.
				if (taskObj.place.length()>10)
					pop_message_tip.setText(getResources().getString(R.string.reminder_place_tip, taskObj.place.substring(0, 10)));
				else
					pop_message_tip.setText(getResources().getString(R.string.reminder_place_tip, taskObj.place));

			}else{
				// Without a place, the time tip string is used with an empty argument.
				pop_message_tip.setText(getResources().getString(R.string.reminder_time_tip, ""));
			}
			// Address reminders replace acknowledge and postpone with the address acknowledge
			// button and show the address tip.
			text_iKonw.setVisibility(GONE);
			text_delay.setVisibility(GONE);
			img_cut_line.setVisibility(GONE);
			response_address_know.setVisibility(VISIBLE);
			pop_address_tip.setVisibility(VISIBLE);
			response_call.setVisibility(GONE);
			img_cut_line_call.setVisibility(GONE);
			if(!taskObj.isOwner && friend != null && StringUtil.isNotNullOrEmpty(friend.getName())){
				remind_from_friend.setVisibility(View.VISIBLE);
				remind_from_friend.setText(getResources().getString(R.string.reminder_return, friend.getName()));
			}

		}else if(taskObj.remind_type == RemindStatus.CallRemind.getValue()){
			// Call reminders hide the address icon and friend notes, and add a bold call button
			// beside acknowledge and postpone.
			view_adress.setVisibility(GONE);
			layout_friend_notes.setVisibility(GONE);
			long nowMinute = System.currentTimeMillis() / 60000L;
			Calendar mCalendar = Calendar.getInstance();
			// dueTime is unboxed here without a null check, so call reminders need a due time.
			mCalendar.setTimeInMillis(taskObj.dueTime);
			long taskMinue = mCalendar.getTimeInMillis() / 60000L;
			if (taskMinue < nowMinute) {
				pop_message_tip.setText(getResources().getString(R.string.reminder_time_pass_tip));
			} else {
				pop_message_tip.setText(getResources().getString(R.string.reminder_time_tip));
			}
			response_call.setVisibility(VISIBLE);
			img_cut_line_call.setVisibility(VISIBLE);
			text_iKonw.setVisibility(VISIBLE);
			
			text_iKonw.setBackgroundResource(R.drawable.btn_sl_long);
			text_delay.setVisibility(VISIBLE);
			img_cut_line.setVisibility(VISIBLE);
			response_address_know.setVisibility(GONE);
			pop_address_tip.setVisibility(GONE);
			toBlodFont(response_call);
		}
		if(StringUtil.isNotNullOrEmpty(taskObj.subject)){
			remind_subject.setText(taskObj.subject);
		}
		// An empty place hides the whole address row, which the separator logic below checks.
		if( StringUtil.isNotNullOrEmpty(taskObj.place)){
			remind_address.setText(taskObj.place);
		}else {
			linear_address.setVisibility(GONE);
		}
		if(taskObj.startTime != null){
			time_bar.setVisibility(View.VISIBLE);
			remind_date.setText(TaskUtil.getTaskTimeStr(taskObj.startTime,context));
		}else{
			time_bar.setVisibility(GONE);
		}
		// Notes and participators are queried on each fill; only whether each list is empty
		// matters.
		if(ReminderManager.getNotes(context, taskObj.taskId).size() > 0){
			remind_detail.setVisibility(View.VISIBLE);
			isNote = true;
		}else{
			remind_detail.setVisibility(GONE);
			isNote = false;
		}
			
		if(ReminderManager.getParticipators(context, taskObj.taskId).size() > 0){
			remind_person.setVisibility(View.VISIBLE);
			isPerson = true;
		}else{
			remind_person.setVisibility(GONE);
			isPerson = false;
		}

		// With both notes and participants all separators show; with exactly one, only line is
		// hidden and the icons keep their earlier state; with neither, the time icon shows only
		// when the address row is visible, and the address icon is then hidden.
		if (isPerson && isNote) { 
			line.setVisibility(VISIBLE);
			view_time.setVisibility(VISIBLE);
			view_adress.setVisibility(VISIBLE);
		}else{
			line.setVisibility(GONE);
			if(!isPerson && !isNote){
				if(linear_address.getVisibility() == GONE){
					view_time.setVisibility(GONE);
					
				}else{
					view_time.setVisibility(VISIBLE);
					view_adress.setVisibility(GONE);
				}
			}
		}
		// Stamp handling follows fillGetup, except that a STAMP name with no drawable leaves the
		// icon unchanged and no scale type or divider is set.
		reminder_icon_bar.setVisibility(GONE);
		String stampValue = taskObj.stampValue;
		if (stampValue != null && taskObj.stampType != null) {
			TaskStampType _stampType = TaskStampType.getTaskStamp(taskObj.stampType.getValue());
			if (_stampType == TaskStampType.STAMP) {
				if (StringUtil.isNotNullOrEmpty(stampValue)) {
					reminder_icon_bar.setVisibility(View.VISIBLE);
					int resId = ResourceUtil.getResourceIdByNameAndType(context, stampValue,
							ResourceUtil.ResourceType.drawable);
					if(resId != 0){
						remind_icon_img.setBackgroundResource(resId);
					}
				}
			} else if (_stampType == TaskStampType.PHOTO) {
				if (StringUtil.isNotNullOrEmpty(stampValue)) {
					File file = new File(Config.getStampTempPath()
							+ File.separator + stampValue);
					if (file.exists()) {
						reminder_icon_bar.setVisibility(View.VISIBLE);
						ViewUtil.setViewBackground(remind_icon_img,Drawable.createFromPath(file.getAbsolutePath()));
					}
				}

			}

		}
	}

	/**
	 * Fake bold thickens the glyphs through the Paint rather than switching typeface.
	 */
	private void toBlodFont(TextView tv) {
		tv.getPaint().setFakeBoldText(true);
	}


	/**
	 * The pattern comes from a string resource, so the shown format follows the app's localized
	 * strings; the Long is unboxed, so it must not be null.
	 */
	private String getDateStr(Long date) {
		SimpleDateFormat formater = new SimpleDateFormat(
				getResources().getString(R.string.format_time_date));
		return formater.format(new Date(date));
	}

	private String getTimeStr(Long date) {
		SimpleDateFormat formater = new SimpleDateFormat(
				getResources().getString(R.string.format_time_time));
		return formater.format(new Date(date));
	}

	/**
	 * The map row and its link share one action, as do the dialog acknowledge and the holiday
	 * response.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId){
		case R.id.linear_address:
		case R.id.remind_mapping:
			// Ringing for this task is stopped before the map screen opens.
			ReminderTaskView.getInstance(context).stopRing(taskObj.taskId);
			showMap();
			FlurryUtil.onEvent(context, "PopReminder_ClickMap", null);
			break;
		case R.id.text_iKonw:
		case R.id.hoidays_response:
			reminderEvent.updateToKonw(taskObj);
			FlurryUtil.onEvent(context, "PopReminder_ClickOK", null);
			break;
		case R.id.remind_person:
			reminderEvent.showPerson(taskObj);
			FlurryUtil.onEvent(context, "PopReminder_ClickFriend", null);
			break;
		case R.id.remind_detail:
			reminderEvent.showNoteList(taskObj);
			FlurryUtil.onEvent(context, "PopReminder_ClickNotes", null);
			break;
		case R.id.response_addresee_know:
			reminderEvent.updateAdressToKonw(taskObj);
			FlurryUtil.onEvent(context, "PopReminder_ClickOK", null);
			break;
		case R.id.response_call:
			// The phone number is the part of the subject inside the parentheses
			String pop_sub = taskObj.subject;
			// Takes the text between the first '(' and the last ')'; for example "Call (5550100)"
			// gives "5550100", and a subject with no ')' makes substring throw.
			String phoneNum = pop_sub.substring(pop_sub.indexOf("(")+1,pop_sub.lastIndexOf(")"));
			if(StringUtil.isNotNullOrEmpty(phoneNum)){
				try {
					Intent intent = new Intent();
					// ACTION_CALL places the call directly; only a missing handler is caught, and
					// it is just logged.
					intent.setAction("android.intent.action.CALL");
					intent.setData(Uri.parse("tel:"+phoneNum));
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {    
					Log.e("TAG", context.getString(R.string.call).toString());
				}

			}
			FlurryUtil.onEvent(context, "PopReminder_ClickPopRemindeCall", null);
			break;
		case R.id.text_delay:
			reminderEvent.showPutoff(taskObj);
			FlurryUtil.onEvent(context, "PopReminder_ClickPutOff", null);
			break;
		// Close and the single acknowledge button end the get-up reminder in the same way.
		case R.id.getup_close:
			reminderEvent.getUpClose(taskObj);
			break;
		case R.id.getup_iKonw:
			reminderEvent.getUpClose(taskObj);
			break;
		case R.id.getup_continue:
			// The snooze time is now plus the chosen interval; a sleep type matching none of the
			// three passes the current time unchanged.
			long time = System.currentTimeMillis();
			if(taskObj.sleepTimeType == SleepWhileType.FiveMinute.getValue()){
				time += SleepWhileType.FiveMinute.getTime();
			}else if(taskObj.sleepTimeType == SleepWhileType.FifTeen.getValue()){
				time += SleepWhileType.FifTeen.getTime();	
			}else if(taskObj.sleepTimeType == SleepWhileType.Thirty.getValue()){
				time += SleepWhileType.Thirty.getTime();
			}
			reminderEvent.getUpSleepWhile( taskObj,time);
			break;
			
		}
		
	}




	/**
	 * The intent is built first, but nothing starts when either coordinate is missing; a short
	 * toast is shown instead.
	 */
	private void showMap() {
		Intent intent = new Intent(context, BaiduMapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(taskObj.placeLatitude == null || taskObj.placeLongitude == null){
			Toast.makeText(context, context.getResources().getString(R.string.no_address_information), Toast.LENGTH_SHORT).show();
			return;
		}
		// Coordinates go out as integer microdegrees, latitude first; for example 30.5 becomes
		// 30500000, with fractions truncated toward zero.
		int lon = (int)(taskObj.placeLongitude*1E6);
		int lat = (int)(taskObj.placeLatitude*1E6);
		intent.putExtra("isPop", true);
		intent.putExtra("flag", true);
		intent.putExtra("target", new int[]{lat,lon});
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.slide_in_from_right, 0);
	}

}
