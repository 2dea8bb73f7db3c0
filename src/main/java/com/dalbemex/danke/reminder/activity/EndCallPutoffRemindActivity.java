/*
 * Offers delay choices after a phone call. Tapping one may first send a fixed SMS to the number
 * from the "phoneNumber" extra. It then creates, on a new thread, a one-time reminder due that
 * many minutes from now, and closes the screen. A checkbox-style text view toggles whether the SMS
 * is sent. On pause, the screen broadcasts a show-remind intent and clears
 * DalbemexPhoneListener.isHold.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.CategoryService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.listener.DalbemexPhoneListener;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.util.DBUtil;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.SmsUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class EndCallPutoffRemindActivity extends Activity {
	/**
	 * Parallel to putoffValues: a list position indexes both arrays, so both must keep the same
	 * length and order. getCount uses this array's length.
	 */
	private static final int[] putoffstrIds = { R.string.endcall_putoff_15,
			R.string.endcall_putoff_60, R.string.endcall_putoff_120,
			R.string.endcall_putoff_180, };
	private static final int[] putoffValues = { 15, 60, 120, 180 };

	private Context mContext;
	private TaskService taskService;
	private CategoryService mCategoryService;
	private LayoutInflater inflater;
	private String phoneNumber;
	/**
	 * Starts true, so the SMS is sent unless the user taps the text view to turn it off.
	 */
	private boolean send_checked = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_endcall_putoff_remind);

		mContext = this;
		taskService = new TaskService(this);
		mCategoryService = new CategoryService(this);
		inflater = LayoutInflater.from(this);

		phoneNumber = this.getIntent().getStringExtra("phoneNumber");

		final TextView textView = (TextView) this
				.findViewById(R.id.auto_send_meg_included_phone);
		ListView list = (ListView) findViewById(R.id.putoff_options);
		CallPutoffAdapter adapter = new CallPutoffAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The SMS goes out on the UI thread before the task-creating thread starts.
				if (send_checked) {
					String smgs = getResources().getString(
							R.string.auto_send_meg_included_phone_sms_content);
					SmsUtil.sendMessage(getApplicationContext(), phoneNumber,
							smgs);
				}
				new Thread() {
					@Override
					public void run() {
						// The delay is counted from the tap. Position 2 gives 120 minutes, so a
						// tap at 14:00 gives a reminder due at 16:00.
						int delayTime = putoffValues[position];
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.MINUTE, delayTime);
						addTaskToSystem(phoneNumber, cal.getTimeInMillis());
					}
				}.start();
				// The screen closes at once, while the thread keeps running with this activity as
				// its context.
				finish();
			}
		});

		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (send_checked) {
					textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.uncheck_checkbox, 0, 0, 0);
					send_checked = false;
				} else {
					textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.checkbox, 0, 0, 0);
					send_checked = true;
				}
			}
		});
	}

	@Override
	protected void onPause() {
		mContext.sendBroadcast(new Intent(
				"com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_REMIND"));
		DalbemexPhoneListener.isHold = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 拨打时间提醒
	 * 
	 * @param phoneNumber
	 * @param duetime
	 */
	private void addTaskToSystem(String phoneNumber, long duetime) {

		// Builds the reminder with the default category, empty notes and attendees, a ONCE repeat
		// and the tixing stamp. Its start and due times are equal. It is saved, and the task list
		// is refreshed.
		Task mTask = new Task();
		mTask.categoryId = mCategoryService.getDefault(this).id;
		if (mTask.notes == null) {
			mTask.notes = new ArrayList<>();
		}
		if (mTask.attendees == null) {
			mTask.attendees = new ArrayList<>();
		}
		// The subject is formatted with the contact name, which is "" when no contact matches, and
		// the number.
		mTask.subject = this.getResources().getString(
				R.string.endcall_putoff_meg,
				getPeopleName(phoneNumber),phoneNumber);
		// With no server id stored (0), the creator is recorded as -1.
		long cid = Setting.getServerId(this);
		if (cid == 0) {
			mTask.creator = -1L;
		} else {
			mTask.creator = cid;
		}
		mTask.isNotifyed = true;
		mTask.molds = TaskMolds.INVITED.getValue();
		mTask.repeat = new Repeat(RepeatEnum.ONCE);
		mTask.stampType = TaskStampType.STAMP;
		mTask.stampValue = ResourceUtil
				.getResourceName(this, R.drawable.tixing);
		mTask.startTime = duetime;
		mTask.dueTime = duetime;
		Task newTask = taskService.addTask(mTask);
		taskService.refreshTasks();
		// Pushed to the server only when a server id exists and is not 0.
		if (Setting.getServerId(mContext) != null
				&& Setting.getServerId(mContext) != 0) {
			AssistantService.getPushManager(this).addSchedule(newTask.taskId);
		}
	}

	private class CallPutoffAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return putoffstrIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// A recycled row is reused, and only its label text is replaced.
			if (convertView != null) {
				tv = (TextView) convertView;
			} else {
				tv = (TextView) inflater.inflate(
						R.layout.endcall_putoff_option_item, null);
			}
			tv.setText(putoffstrIds[position]);
			return tv;
		}
	}
	
	/**
	 * Scans every contact phone row, strips non-digits from each stored number, and returns the
	 * first name whose digits end with the given number. For example, "(555) 010-2030" becomes
	 * "5550102030", which matches "0102030". The given number itself is not stripped. It returns
	 * "" on no match, on a null cursor or on any error.
	 */
	private String getPeopleName(String phoneNumber) {
		String name = "";
		String[] projection = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER };
		Cursor phone = null;
		try {
			phone = getContentResolver().query(Phone.CONTENT_URI, projection,
					null, null, null);
			if (phone == null) {
				return name;
			}
			int nameFieldColumnIndex = phone
					.getColumnIndex(Phone.DISPLAY_NAME);
			int numberFieldColumnIndex = phone.getColumnIndex(Phone.NUMBER);
			while (phone.moveToNext()) {
				String pNumber = phone.getString(numberFieldColumnIndex);
				String pName = phone.getString(nameFieldColumnIndex);
				if (StringUtil.isNotNullOrEmpty(pNumber)) {
					pNumber = pNumber.replaceAll("\\D", "");
					if (pNumber.endsWith(phoneNumber)) {
						name = pName;
						break;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed in every case, including an early return or an exception.
			DBUtil.close(phone);
		}
		return name;
	}
}
