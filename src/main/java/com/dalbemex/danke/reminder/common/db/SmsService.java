/*
 * Turns bill-repayment SMS messages from the inbox into monthly reminder tasks. generatePayOffTask
 * starts a background thread that reads the inbox through getSmsInfo and passes each message's
 * sender and body to the CCM_Regex recognizer. Any JSON the recognizer returns goes to parseJson.
 * That keeps only repayment messages whose due date has not passed, and newPayOffTask then either
 * refreshes the existing task for the same bank or adds a new one through TaskService. After every
 * message is handled, the thread calls refreshTasks.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.Context;
import android.database.Cursor;
import android.net.ParseException;
import android.net.Uri;
import android.util.Log;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.SmsInfo;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.garrato.regex.CCM_Regex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsService {
	private Context mContext;

	private TaskService mTaskService;
	private CCM_Regex regex;

	public SmsService(Context context) {
		this.mContext = context;
		mTaskService = new TaskService(context);
		// Both the phone-number check and the JSON extraction below go through this recognizer.
		regex = new CCM_Regex(context, context.getPackageName(), "REGEX_APP_KEY");
	}

	private ArrayList<SmsInfo> getSmsInfo() {
		ArrayList<SmsInfo> lists = new ArrayList<SmsInfo>();
		HashSet<String> sets=new HashSet<String>();
		
		String[] projection = new String[] { "_id", "address", "person", "body",
				"date", "type", };

		// Because of the date desc order, the body deduplication below keeps the newest message of
		// each identical body.
		Cursor cusor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
				projection, null, null, "date desc");
		// If the provider returns no cursor, an empty list is returned.
		if (cusor != null) {
			int nameColumn = cusor.getColumnIndex("person");
			int phoneNumberColumn = cusor.getColumnIndex("address");
			int smsbodyColumn = cusor.getColumnIndex("body");
			int dateColumn = cusor.getColumnIndex("date");
			int typeColumn = cusor.getColumnIndex("type");
			while (cusor.moveToNext()) {
				SmsInfo smsinfo = new SmsInfo();
				smsinfo.name = cusor.getString(nameColumn);
				smsinfo.date = cusor.getLong(dateColumn);

				String phoneNumber = cusor.getString(phoneNumberColumn);
				// Messages whose sender fails the recognizer's phone-number check are dropped.
				if (regex.CheckPhoneNumber(phoneNumber)) {
					smsinfo.phoneNumber = phoneNumber;
					String smsBody = cusor.getString(smsbodyColumn);
					// skip messages whose body was already collected
					if(!sets.contains(smsBody)){
						sets.add(smsBody);
						smsinfo.smsbody = smsBody;
						smsinfo.type = cusor.getInt(typeColumn);
						lists.add(smsinfo);
					}
					
				}
			}
			cusor.close();

			return lists;
		}

		return lists;
	}
	
	public void generatePayOffTask(){
		
		// Runs off the calling thread, and the caller gets no result or completion signal. The
		// inbox read, task writes and refreshTasks all happen on this thread.
		new Thread(){
			@Override
			public void run() {
				ArrayList<SmsInfo> lists=getSmsInfo();
				// An empty inbox returns here, before refreshTasks is called.
				if(lists.size()==0){
					return;
				}
				
				for(SmsInfo info:lists){
					if(StringUtil.isNotNullOrEmpty(info.phoneNumber)&&StringUtil.isNotNullOrEmpty(info.smsbody)){
						String jsonStr=regex.Value(info.phoneNumber, info.smsbody);
						if(StringUtil.isNotNullOrEmpty(jsonStr)){
							parseJson(jsonStr);
						}
					}
					
				}
				
				mTaskService.refreshTasks();
				super.run();
			}
		}.start();
	}

	private void parseJson(String json) {
		
		
		try {

			JSONTokener jsonParser = new JSONTokener(json);
			Object obj = jsonParser.nextValue();
			if (obj instanceof JSONObject) {
				JSONObject smsData = (JSONObject)obj;
				// A response with error_code 1 is ignored. A missing key here or below throws
				// JSONException, which is logged and ends handling of that message.
				if(smsData.getInt("error_code")==1){
					return;
				}
				
				int sms_type=smsData.getInt("sms_type");
				long pay_date = 0;
				long repaymentRMB = 0;
				long repayment_dollar = 0;
				String bank_name="";
				// Only sms_type 2 is handled; any other type passes through the switch with no
				// effect.
				switch(sms_type){
					// bill repayment message
					case 2:{
						pay_date=getTime(smsData.getString("repayment_date"));
						repaymentRMB=smsData.getLong("repayment_money");
						repayment_dollar=smsData.getLong("repayment_money2");
						bank_name=smsData.getString("bank_name");
						
						
						Calendar now = Calendar.getInstance();
						Calendar payoffTime = Calendar.getInstance();
						payoffTime.setTimeInMillis(pay_date);
						// getTime sets 08:00, so a due date of today is kept only if it is still
						// before 08:00; later that day, and for any earlier day, no task is made.
						if(!payoffTime.before(now)){
							newPayOffTask(bank_name, pay_date, repaymentRMB,repayment_dollar);									
						}

						break;
					}
				
				}
			}
		
		
		} catch (JSONException ex) {
			Log.e("E", "EE:" + ex.getMessage());
		}
	}

	/**
	 * Year, month and day of month are taken from the parsed date. For example, "2030-05-17"
	 * gives May 17, 2030 at 08:00, with seconds and milliseconds left at their current values. If
	 * parsing fails, the current time is returned.
	 */
	private long getTime(String datestr){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		Calendar calendar = Calendar.getInstance();
		Calendar payOffTime = Calendar.getInstance();
		try {
			Date date = format.parse(datestr);
			calendar.setTime(date);
			payOffTime.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE));
			payOffTime.set(Calendar.HOUR_OF_DAY, 8);
			payOffTime.set(Calendar.MINUTE, 0);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		return payOffTime.getTimeInMillis();
	}
	
	private void newPayOffTask(String bank_name,long pay_date,long repaymentRMB,
			long repayment_dollar){
		
		// Existing pay-off tasks are looked up by subject, and the subject is built from the bank
		// name, so at most one task per bank is refreshed.
		HashMap<String,Task> maps = mTaskService.getAllPayOffTask();
		Set<String> sets=maps.keySet();
		String subject=mContext.getString(R.string.pay_task_subject_pretext,bank_name);
		if(sets.contains(subject)){
			
			Task updateTask=maps.get(subject);
			// Notes are replaced by a fresh pair holding the new amounts. The change is saved only
			// when the new date is later. For example, a stored May 17 task and a June 17 message
			// update it, while a second May 17 message leaves the stored task unchanged.
			updateTask.notes=new ArrayList<Notes>();
			addNotes(updateTask, repaymentRMB, repayment_dollar);
			long oldStartTime = updateTask.startTime;
			updateTask.startTime = pay_date;
			updateTask.dueTime = pay_date;
			if(pay_date>oldStartTime){
				mTaskService.updateTask(updateTask);
			}
			
		}else{
			Task task = new Task();
			if (task.notes == null) {
				task.notes = new ArrayList<>();
			}
			if (task.attendees == null) {
				task.attendees = new ArrayList<>();
			}
			task.status = TaskStatus.UNCHECKED.getValue();
			long cid = Setting.getServerId(mContext);
			// A server id of 0 is stored as creator -1.
			if(cid==0L){
				task.creator = -1L;
			}
			else{
				task.creator = cid;
			}
			
			addNotes(task, repaymentRMB, repayment_dollar);
			task.startTime = pay_date;
			task.dueTime = pay_date;
			task.dataHash = 0;
			task.stampType = TaskStampType.STAMP;
			task.stampValue = ResourceUtil.getResourceName(mContext, R.drawable.sticker5_other8);
			// Repeats once per month as a custom rule with rate 1.
			task.repeat = new Repeat(RepeatEnum.ONCEPERMONTH);
			task.repeat.setIsCustom(true);
			task.repeat.setRate(1);
			
			task.subject=mContext.getString(R.string.pay_task_subject_pretext, bank_name);
			task.categoryId = 9;
			task.preCount = 0;
			task.preUnit = 0;
			task.isNotifyed = true;
			
			task.molds = TaskMolds.INVITED.getValue();
			mTaskService.addTask(task);
		}
		
	}
	
	private void addNotes(Task task,long repaymentRMB,
			long repayment_dollar){
		
		// Adds two notes, one per amount, each formatted into its own string resource and tied to
		// the task's current taskId.
		Notes notes_rmb = new Notes();
		notes_rmb.title = mContext.getString(R.string.pay_task_notes_pretext_rmb, repaymentRMB);
		notes_rmb.taskId = task.taskId;
		
		task.status = TaskStatus.UNCHECKED.getValue();
		task.notes.add(notes_rmb);
		
		Notes notes_dollar = new Notes();
		notes_dollar.title = mContext.getString(R.string.pay_task_notes_pretext_dollar,
				repayment_dollar);
		notes_dollar.taskId = task.taskId;
		task.status = TaskStatus.UNCHECKED.getValue();
		task.notes.add(notes_dollar);
	}
}
