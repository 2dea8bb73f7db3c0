/*
 * Keeps one lazily created shared object that holds screen-to-screen UI state (flags, the current
 * edit view, references to live activities) and runs the account-change steps on background
 * threads. The account data moves in stages: getAccountInfoFromHttp downloads the client, friends,
 * schedules and user config and stores each through ObjectDataService. It records their storage
 * ids in an AccountInfo, which is itself stored. syncUserInfo, syncFriend and syncTasks then read
 * those stored objects back into the local databases, so a download must succeed before they have
 * anything to apply. Every background method here reports to the caller's Handler with SUCCESS or
 * FAILED as the message what value.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.dalbemex.danke.reminder.activity.BackgroundActivity;
import com.dalbemex.danke.reminder.activity.BirthdayActivity;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.activity.UserInfoActivity;
import com.dalbemex.danke.reminder.activity.WidgetFloatActivity;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.HolidayTaskService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ObjectDataService;
import com.dalbemex.danke.reminder.common.db.TaskPutOffService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.json.Result;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.service.impl.FriendManager;
import com.dalbemex.danke.reminder.service.impl.PushManager;
import com.dalbemex.danke.reminder.wxapi.WXEntryActivity;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.FriendVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.UserConfigVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 应用程序全局常量设置
 */
public class Global {
	public static int SET_PEOPLE_REQUEST_CODE = 1;
	public static int SETTING_TIME_REQUEST_CODE = 2;
	public static int SHOW_ADD_GUIDE_REQUEST_CODE = 3;
	
	//获取账号信息sign
	public static int SUCCESS = 1;
	/**
	 * SUCCESS and FAILED are the only what values the background methods below send through
	 * sendEmptyMessage, so a caller's Handler can tell the outcomes apart only while the two
	 * numbers differ.
	 */
	public static int FAILED = 2;
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static Global instance = null;
	/**
	 * Serves two purposes: it guards creation of the instance, and it serializes
	 * getAccountInfoFromHttp threads so one download cannot clear accountInfo while another is
	 * filling it.
	 */
	private static Object LOCK = new Object();
	private BackgroundActivity backGroudActivity;
	
	private Global() {
	}
	
	/**
	 * The first null check skips locking once the instance exists; the second check, inside the
	 * lock, stops two threads that both passed the first check from each building an instance.
	 */
	public static Global getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null)
					instance = new Global();
			}
		}
		return instance;
	}

	/**
	 * Set through setClientVo and read only by the Bind variants, which pass it on as an already
	 * known client so the download skips the server client lookup.
	 */
	private ClientVO vo;
	private WidgetFloatActivity widgetFloatActivity;
	private WXEntryActivity wxActivity;
	//主页当前时间是否调整时间偏移量
	private boolean mainActivityIsResetPosition = false;
	//主页当前时间是否调整滚动高度
	private boolean mainActivityIsScroll = false;
	//跳转日历界面判断新建任务使用的任务时间
	private boolean mainActivityIsShow = false;
	//跳转日历界面前的主页
	private MainActivity mainActivity = null;
	private BirthdayActivity birthdayActivity = null;
	//跳转生日界面前的UserInfoActivity
	private UserInfoActivity userinfoActivity = null;
	//滚动顶部菜单状态
	private boolean mainActivityIsMove = false;
	//第一次启动的时候可以直接进入添加界面
	private boolean getupIsAdd = false;
	//判断弹出时间日历是属于哪一个EditText记录的当前view
	private View currentEditView = null;
	private boolean isHolidayTask = false;
	//编辑当前任务状态
	private boolean taskIsEdit = false;
	//判断是否是通知栏点击进入修改任务界面的
	private boolean isAddToService = false;
	
	//setting 账号操作变量
	private AccountInfo accountInfo = null;
	/**
	 * Storage ids that ObjectDataService returned for the downloaded objects;
	 * getAccountInfoFromHttp saves the record itself, and the sync methods read it back by type
	 * when the in-memory copy is null.
	 */
	public static class AccountInfo implements Serializable{
		/**
		 * Id of the stored ClientVO; a negative id from saveObject aborts the download with
		 * FAILED.
		 */
		public long meClientId;
		/**
		 * A list, but the download adds exactly one id: the id of the whole ScheduleVO list,
		 * stored as a single object; syncTasks reads only element 0.
		 */
		public List<Long> tasksIds;
		/**
		 * Id of the stored FriendVO list, which syncFriend loads back as one ArrayList.
		 */
		public long friendsId;
		/**
		 * Stays 0 for a newly created account or when the server returns no config; syncUserInfo
		 * applies the config only when this is above 0.
		 */
		public long userConfigId;
	}
	
	
	public boolean isAddToService(){
		return isAddToService;
	}
	
	public void setIsAddToService(boolean isAddToService){
		this.isAddToService = isAddToService;
	}
	
	public boolean isTaskEdit(){
		return taskIsEdit;
	}
	
	public void setTaskEditState(boolean editstate){
		this.taskIsEdit = editstate;
	}
	
	public boolean isMainActivityIsResetPosition() {
		return mainActivityIsResetPosition;
	}
	public void setMainActivityIsResetPosition(boolean mainActivityIsResetPosition) {
		this.mainActivityIsResetPosition = mainActivityIsResetPosition;
	}
	
	public boolean isMainActivityIsScroll() {
		return mainActivityIsScroll;
	}
	public void setMainActivityIsScroll(boolean mainActivityIsScroll) {
		this.mainActivityIsScroll = mainActivityIsScroll;
	}
	
	public MainActivity getMainActivity() {
		return mainActivity;
	}
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public BirthdayActivity getBirthdayActivity(){
		return birthdayActivity;
	}
	public void setBirthdayActivity(BirthdayActivity birthdayActivity){
		this.birthdayActivity = birthdayActivity;
	}
	public void setUserinfoActivity(UserInfoActivity userinfoActivity){
		this.userinfoActivity = userinfoActivity;
	}
	
	public boolean isMainActivityIsShow() {
		return mainActivityIsShow;
	}
	public void setMainActivityIsShow(boolean mainActivityIsShow) {
		this.mainActivityIsShow = mainActivityIsShow;
	}
	

	public boolean isMainActivityIsMove() {
		return mainActivityIsMove;
	}
	public void setMainActivityIsMove(boolean mainActivityIsMove) {
		this.mainActivityIsMove = mainActivityIsMove;
	}
	
	public View getCurrentEditView() {
		return currentEditView;
	}
	public void setCurrentEditView(View currentEditView) {
		this.currentEditView = currentEditView;
	}
	
	public void setIsHolidayTask(boolean isHoliday){
		this.isHolidayTask = isHoliday;
	}
	
	public boolean getIsHolidayTask(){
		return this.isHolidayTask;
	}
	
	
	public WXEntryActivity getWXActivity() {
		return wxActivity;
	}
	public void setwxActivity(WXEntryActivity mwxActivity) {
		this.wxActivity = mwxActivity;
	}
	
	public WidgetFloatActivity getWidgetFloatActivity() {
		return widgetFloatActivity;
	}
	
	public void setWidgetFloatActivity(WidgetFloatActivity widgetFloatActivity) {
		this.widgetFloatActivity = widgetFloatActivity;
	}
	
	public void setClientVo(ClientVO vo){
		this.vo = vo;
	}
	
	public boolean isGetupIsAdd() {
		return getupIsAdd;
	}
	
	public void setGetupIsAdd(boolean getupIsAdd) {
		this.getupIsAdd = getupIsAdd;
	}
	
	public BackgroundActivity getBackGroudActivity() {
		return backGroudActivity;
	}

	public void setBackGroudActivity(BackgroundActivity backGroudActivity) {
		this.backGroudActivity = backGroudActivity;
	}
	
	/**
	 * 修改账户时，暂时停掉PUSH
	 * @param context
	 */
	public void stopAssistantService(final Context context) {
		// The current server id is copied to the old id only when it is positive, so a repeated
		// call does not overwrite the saved value with 0. Example: with id 42, the first call
		// leaves old=42 and id=0; a second call sees 0 and keeps old=42.
		long oldServerId = Setting.getServerId(context);
		if (oldServerId > 0)
			Setting.setOldServerId(context, oldServerId);
		Setting.setServerId(context, 0L);
		Intent intent = new Intent(context, AssistantService.class);
		context.stopService(intent);
	}
	
	/**
	 * Copies the old id back only if one above 0 was saved; otherwise the server id stays at the 0
	 * that stopAssistantService set.
	 */
	public void restoreOld(Context context){
		long oldServerId = Setting.getOldServerId(context);
		if (oldServerId > 0)
			Setting.setServerId(context, oldServerId);
	}
	
	/**
	 * Throws away the downloaded account objects and the in-memory AccountInfo without touching
	 * the local task or friend tables.
	 */
	public void deleteTempData(Context context) {
		clearOldObject(context);
	}
	
	/**
	 * setClientVo must be called first; isCreate is false, so the user config is downloaded as
	 * well.
	 */
	public void getAccountInfoFromHttpForBind(final Context context, final Handler handler){
		getAccountInfoFromHttp(context, vo, false, handler);
	}
	
	/**
	 * With no client given and isCreate false, the client is looked up on the server by device id
	 * with getOldClient.
	 */
	public void getAccountInfoFromHttpForGetOld(final Context context, final Handler handler){
		getAccountInfoFromHttp(context, null, false, handler);
	}
	
	/**
	 * Asks the server to create a client for this device; the user config download is skipped for
	 * new accounts.
	 */
	public void getAccountInfoFromHttpForCreateNew(final Context context, final Handler handler){
		getAccountInfoFromHttp(context, null, true, handler);
	}

	/**
	 * 绑定手机用到,被绑定手机使用该方法的时候,在绑定用户信息,更新,或则创建
	 * @param context
	 * @param handler
	 */
	public void syncUserInfoForBind(final Context context, final Handler handler){
		// isOverride true makes the local user record take the server client's data whatever its
		// version.
		syncUserInfo(context, vo, true, false, handler);
	}
	
	/**
	 * With isCreate true the local user data is kept and queued for upload instead of being
	 * overwritten.
	 */
	public void syncUserInfoForCreateNew(final Context context, final Handler handler){
		syncUserInfo(context, null, false, true, handler);
	}
	
	/**
	 * Overwrites the local user record only when its version is null or 0; otherwise the local
	 * data is queued for upload.
	 */
	public void syncUserInfoForGetOld(final Context context, final Handler handler){
		syncUserInfo(context, null, false, false, handler);
	}
	
	/**
	 * Deletes each object the current AccountInfo points to, then every stored AccountInfo record,
	 * so stale ids are removed even when the in-memory accountInfo is null.
	 */
	private void clearOldObject(Context context){
		ObjectDataService odService = ObjectDataService.getInstance(context);
		if (accountInfo != null){
			odService.deleteObject(accountInfo.meClientId);
			odService.deleteObject(accountInfo.friendsId);
			odService.deleteObject(accountInfo.userConfigId);
			if (accountInfo.tasksIds != null){
				for (Long id : accountInfo.tasksIds){
					odService.deleteObject(id);
				}
			}
		}
		odService.deleteAllObjectByType(AccountInfo.class);
		accountInfo = null;
	}
	
	/**
	 * Runs on a new thread under LOCK. The steps run in order (client, own photo, client save,
	 * friends with photos, schedules, optional user config), and the AccountInfo is saved last. A
	 * null result, a nonzero errorCode, a null payload or a negative save id sends FAILED and
	 * returns, leaving the new AccountInfo in memory but unsaved.
	 */
	private void getAccountInfoFromHttp(final Context context,final ClientVO fvo, final boolean isCreate, final Handler handler){
		new Thread(){
			@Override
			public void run() {
				synchronized (LOCK) {
					// Clearing first means objects from an earlier download are removed before new
					// ids are recorded.
					clearOldObject(context);
					
					accountInfo = new AccountInfo();
					
					ObjectDataService odService = ObjectDataService.getInstance(context);
					IDaJsonService jsonService = new DaJsonServiceImpl();

					ClientVO svo = fvo;
					//如果是重新创建,则不从服务器取,否则,旧用户上线,从服务器获取账号id信息
					if (svo == null){
						if(isCreate){
							Result<ClientVO> ret = jsonService.createNewClient(DeviceUtil.getDeviceId(context));
							if(ret == null || ret.errorCode != 0 || ret.t == null){
								handler.sendEmptyMessage(FAILED);
								return ;
							}
							svo = ret.t;
						}else {
							Result<ClientVO> ret = jsonService.getOldClient(DeviceUtil.getDeviceId(context));
							if(ret == null || ret.errorCode != 0 || ret.t == null){
								handler.sendEmptyMessage(FAILED);
								return ;
							}
							svo = ret.t;
						}
					}
					
					AccountUtil.downloadFriendPhoto(jsonService, svo);
					
					accountInfo.meClientId = odService.saveObject(svo);
					if (accountInfo.meClientId < 0){
						handler.sendEmptyMessage(FAILED);
						return;
					}
					
					// A null friend list counts as failure; an empty list is still saved and
					// counts as success.
					List<FriendVO> allFriend = jsonService.getMyFriends(Long.valueOf(svo.getId()));
					if(allFriend != null){
						for (FriendVO fv : allFriend){
							// Entries without a friend client get no photo download but stay in
							// the saved list.
							if (fv.getFriend() != null){
								AccountUtil.downloadFriendPhoto(jsonService, fv.getFriend());
							}
						}
						
						accountInfo.friendsId = odService.saveObject(allFriend);
						
						if (accountInfo.friendsId < 0){
							handler.sendEmptyMessage(FAILED);
							return;
						}
					}else{
						handler.sendEmptyMessage(FAILED);
						return;
					}
					
					List<ScheduleVO> vos = jsonService.getMySchedule(Long.valueOf(svo.getId()));
					
					if (vos == null){
						handler.sendEmptyMessage(FAILED);
						return ;
					}
					
					accountInfo.tasksIds = new ArrayList<Long>();
					// The whole schedule list is stored as one object, which is why tasksIds ends
					// up with a single entry.
					long tasksId = odService.saveObject(vos);
					if (tasksId < 0){
						handler.sendEmptyMessage(FAILED);
						return ;
					}
					accountInfo.tasksIds.add(tasksId);
					
					// For an existing account a missing user config is not an error; userConfigId
					// then stays 0.
					if(!isCreate){
						UserConfigVO uvo = jsonService.getUserConfigByClientId(Long.valueOf(svo.getId()));
						if (uvo != null){
							accountInfo.userConfigId = odService.saveObject(uvo);
						}
					}
					
					// Saved only after every required part succeeded, so a stored AccountInfo
					// always points at a client, a friend list and a schedule list.
					odService.saveObject(accountInfo);
					
					handler.sendEmptyMessage(SUCCESS);
				}
			}
		}.start();
	}
	
	/**
	 * Applies the stored client to the local user record (MEID). If no AccountInfo is held or
	 * stored, it sends FAILED. Otherwise SUCCESS is sent even when the local user or the stored
	 * client is missing. updateTaskCreator runs after SUCCESS is sent, so the Handler may act
	 * before it finishes.
	 */
	private void syncUserInfo(final Context context,final ClientVO fvo, final boolean isOverride, final boolean isCreate, final Handler handler){
		new Thread(){
			@Override
			public void run() {
				//如果ACCOUNT数据表(本地数据库)为清空,则重新获取数据
				ObjectDataService odService = ObjectDataService.getInstance(context);
				if (accountInfo == null){
					accountInfo = odService.getObjectByType(AccountInfo.class);
					if (accountInfo ==null){
						handler.sendEmptyMessage(FAILED);
						return;
					}
				}
				
				IFriendDBService friendService = new FriendDBService(context);
				Friend me = friendService.getFriendById(FriendDBService.MEID);
				ClientVO svo = odService.getObject(accountInfo.meClientId, ClientVO.class);
				
				if (me != null && svo != null){
					//如果不是新用户(已经绑定过手机,其它手机被绑定设备),就将旧信息拷贝
					if (!isCreate && (isOverride || me.getVersion() == null || me.getVersion() == 0)){
						FriendManager.convertClientVO2Friend(me, svo);
						//如果new出来的ClientVO Uri 为null,而先前本地就存储了头像,那么删除
						if (svo.getPhotoUri() != null){
							me.setPhotoLocal(AccountUtil.getLocalFriendPhotoPath(Long.valueOf(svo.getId())));
						}else{
							me.setPhotoLocal(null);
						}
					}else{
						AssistantService.getPushManager(context).addUpdateUserInfoTask();
					}
					// Runs on every branch, and Setting.setServerId replaces the 0 that
					// stopAssistantService wrote.
					me.setServerId(svo.getId());
					friendService.updateFriend(me);
					Long clientId = Long.valueOf(svo.getId());
					Setting.setServerId(context,clientId);
					
					//更新UserConfig
					if (!isCreate && accountInfo.userConfigId > 0){
						UserConfigVO uvo = odService.getObject(accountInfo.userConfigId, UserConfigVO.class);
						if (uvo != null){
							PushManager.syncUserConfigInfo(context, uvo);
						}
					}
				}
				
				handler.sendEmptyMessage(SUCCESS);
				
				//更新TaskCreator
				TaskService taskService = new TaskService(context);
				taskService.updateTaskCreator();
			}
		}.start();
	}
	
	/**
	 * Deletes local server-task link records, tasks, friends and put-off records and calls
	 * setHolidayTaskIsShowInMainInit. There is no failure path, so SUCCESS is always sent.
	 */
	public void clearAllForChangeUserId(final Context context,final Handler handler){
		new Thread(){
			@Override
			public void run() {
				TaskWithServerDBService taskWithServerService = new TaskWithServerDBService(context);
				taskWithServerService.deleteAll();
				TaskService taskService = new TaskService(context);
				taskService.deleteAllTaskReally();
				HolidayTaskService holidayTaskService = new HolidayTaskService(context);
				holidayTaskService.setHolidayTaskIsShowInMainInit();
				FriendDBService friendService = new FriendDBService(context);
				friendService.deleteAllFriend();
				TaskPutOffService taskPostService = TaskPutOffService.getInstance(context);
				taskPostService.deleteAll();

				handler.sendEmptyMessage(SUCCESS);
			}
		}.start();
	}
	
	/**
	 * Merges the stored FriendVO list into the local friend table, then deletes local friends
	 * whose server id is not in that list. If the stored list is null, nothing changes and SUCCESS
	 * is still sent.
	 */
	public void syncFriend(final Context context, final Handler handler){
		new Thread(){
			@Override
			public void run() {
				ObjectDataService odService = ObjectDataService.getInstance(context);
				if (accountInfo == null){
					accountInfo = odService.getObjectByType(AccountInfo.class);
					if (accountInfo ==null){
						handler.sendEmptyMessage(FAILED);
						return;
					}
				}
				
				IFriendDBService friendService = new FriendDBService(context);
				AttendeeService attendeeService = new AttendeeService(context);
				
				List<FriendVO> allFriend = odService.getObject(accountInfo.friendsId, ArrayList.class);
				if(allFriend != null){
					//先获取并更新Friend
					Set<String> sfriend= new HashSet<String>();
					for (FriendVO f : allFriend){
						Friend friend = friendService.getFriendByServerId(f.getFriend().getId());
						if (friend == null){
							friend = FriendManager.convertClientVO2Friend(f.getFriend());
                            //同步头像
                            String localPhoto = AccountUtil.getLocalFriendPhotoPath(Long.valueOf(f.getFriend().getId()));
                            // A photo path is set only when a local file path is found; otherwise
                            // the new record gets none.
                            if(localPhoto != null){
                                friend.setPhotoLocal(localPhoto);
                            }
							friendService.addFriend(friend, attendeeService);
						}else{
							//判断是否需要重新创建
							if (friend.getVersion().intValue() != 
								Integer.valueOf(f.getFriend().getVersion()).intValue()){
								FriendManager.convertClientVO2Friend(friend, f.getFriend());
                                //同步头像
                                String localPhoto = AccountUtil.getLocalFriendPhotoPath(Long.valueOf(f.getFriend().getId()));
                                if(localPhoto != null){
                                    friend.setPhotoLocal(localPhoto);
                                }
								friendService.updateFriend(friend);
							}
						}
						sfriend.add(f.getFriend().getId());
					}
					//删除无用的Friend
					List<Friend> dbFriends = friendService.getAllFriends();
					for (Friend f : dbFriends){
						// The MEID record is skipped so the local user survives even though its
						// server id is not in its own friend list.
						if(!sfriend.contains(f.getServerId()) && !f.getId().equals(IFriendDBService.MEID)){
							friendService.deleteFriend(f, attendeeService);
						}
					}
				}
				
				handler.sendEmptyMessage(SUCCESS);
			}
		}.start();
	}
	
	/**
	 * Imports the stored schedule list as INVITED tasks, adding only schedules whose server id is
	 * not already a local task. The downloading flag is reset and SUCCESS sent even when an
	 * exception is caught; FAILED comes only when no AccountInfo exists.
	 */
	public void syncTasks(final Context context,final Handler handler){
		new Thread(){
			@Override
			public void run() {
				try{
					ObjectDataService odService = ObjectDataService.getInstance(context);
					if (accountInfo == null){
						accountInfo = odService.getObjectByType(AccountInfo.class);
						if (accountInfo ==null){
							handler.sendEmptyMessage(FAILED);
							return;
						}
					}
					
					TaskService taskService = new TaskService(context);
					FriendDBService friendService = new FriendDBService(context);
					
					Long meId = Setting.getServerId(context);
					
					List<ScheduleVO> vos = null;
					if (accountInfo.tasksIds != null && accountInfo.tasksIds.size() > 0)
						vos = odService.getObject(accountInfo.tasksIds.get(0).longValue(),ArrayList.class);
					
					if (vos != null){
						// Stays true while tasks are imported; the reset below runs on both the
						// normal and the exception path.
						Setting.setIsDownloadingMyTasks(context, true);
						for (ScheduleVO vo : vos){
							Task t = taskService.getByServerId(Long.valueOf(vo.getId()).longValue());
							if (t == null){
								//服务器的提醒 转换为本地任务
								//新建的任务
								t = PushManager.convertScheduleVOToTask(
										context, taskService, friendService,
										new ConvertCallback() {
											
											// A theme download is queued as an attachment download
											// for the schedule id, the same as
											// createDownAttachemnt.
											@Override
											public void downloadTaskTheme(Task task, ScheduleVO vo,boolean isAsynDownloadImage) {
												AssistantService.getPushManager(context).createDownAttachemnt(vo.getId());
											}
											
											@Override
											public void createDownAttachemnt(String scheduleId) {
												AssistantService.getPushManager(context).createDownAttachemnt(scheduleId);
											}
											
											@Override
											public void downloadTaskNotFriendPhoto(long clientServerId) {
												AssistantService.getPushManager(context).downloadTaskNotFriendPhoto(clientServerId);
											}
										},
										meId,
										vo, true);
								// Imported tasks are marked INVITED with no pending notification.
								t.molds = TaskMolds.INVITED.getValue();
								//不给他提醒
								t.isNotifyed = false;
								// Tasks with a blank subject, and birthdays already in the
								// database, are not added.
								if (StringUtil.isNotNullOrEmpty(t.subject.trim())  && !taskService.isBirthdayInDB(t)){
									taskService.addTaskByDown(t);
								}
							}
						}
						// These follow-up steps run once after the loop, and only when a schedule
						// list was found.
						taskService.normalizeTasksDueDate();
						taskService.sysncImportantDay(context);
						taskService.refreshTasks();
					}
				}catch(Throwable e){
					e.printStackTrace();
				}
				
				Setting.setIsDownloadingMyTasks(context, false);
				
				handler.sendEmptyMessage(SUCCESS);
			}
		}.start();
	}
	
	/**
	 * Fetches schedules live from the server instead of from storage and indexes them by id. Local
	 * tasks that already have a server id remove their entry. Tasks without one are queued for
	 * upload, and the remaining server schedules are added locally. Example: server ids {5, 7}
	 * with one local task for 5 and one without an id adds 7 and uploads the other.
	 */
	public void manuallySyncTasks(final Context context,final Handler handler){
		new Thread(){
			@Override
			public void run() {
				try{
					TaskService taskService = new TaskService(context);
					FriendDBService friendService = new FriendDBService(context);
					
					IDaJsonService jsonService = new DaJsonServiceImpl();
					
					Long meId = Setting.getServerId(context);
					
					List<ScheduleVO> vos = jsonService.getMySchedule(meId);
					Map<Long, ScheduleVO> serverVoMap = new HashMap<Long, ScheduleVO>();
					// A null server list leaves the map empty, so only the uploads happen.
					if (vos != null){
						for (ScheduleVO vo : vos){
							serverVoMap.put(Long.valueOf(vo.getId()), vo);
						}
					}
					List<Task> localTasks = taskService.getAllTasks();
					if (localTasks != null){
						for (Task task : localTasks){
							// A null or non-positive serverId counts as not yet uploaded.
							if (task.serverId != null && task.serverId > 0){
								serverVoMap.remove(task.serverId);
							}else{
								AssistantService.getPushManager(context).addSchedule(task.taskId);
							}
						}
					}
					
					Collection<ScheduleVO> serverVos = serverVoMap.values();
					for (ScheduleVO vo : serverVos){
						Task t = PushManager.convertScheduleVOToTask(
								context, taskService, friendService,
								new ConvertCallback() {
									
									@Override
									public void downloadTaskTheme(Task task, ScheduleVO vo,boolean isAsynDownloadImage) {
										AssistantService.getPushManager(context).createDownAttachemnt(vo.getId());
									}
									
									@Override
									public void createDownAttachemnt(String scheduleId) {
										AssistantService.getPushManager(context).createDownAttachemnt(scheduleId);
									}
									
									@Override
									public void downloadTaskNotFriendPhoto(long clientServerId) {
										AssistantService.getPushManager(context).downloadTaskNotFriendPhoto(clientServerId);
									}
								},
								meId,
								vo, true);
						// A null conversion result is skipped.
						if (t != null){
							t.molds = TaskMolds.INVITED.getValue();
							//不给他提醒
							t.isNotifyed = false;
							if (StringUtil.isNotNullOrEmpty(t.subject.trim())){
								// Adds the task only if no local task with this server id exists
								// at this point.
								Task oldTask = taskService.getByServerId(Long.valueOf(vo.getId()).longValue());
								if (oldTask == null){
									taskService.addTaskByDown(t);
								}
							}
						}
					}
				}catch(Throwable e){
					e.printStackTrace();
					// Any Throwable in the steps above ends the run with FAILED instead of
					// SUCCESS.
					handler.sendEmptyMessage(FAILED);
					return;
				}
				
				handler.sendEmptyMessage(SUCCESS);
			}
		}.start();
	}
	
	/**
	 * Normalizes the holiday tasks, then passes this month's holidays to
	 * TaskService.normalizeHoliday; there is no failure path, so SUCCESS is always sent.
	 */
	public void importHolidy(final Context context,final Handler handler){
		new Thread(){
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY,0);
				calendar.set(Calendar.MINUTE,0);
				calendar.set(Calendar.SECOND,0);
				calendar.set(Calendar.MILLISECOND, 0);
				
				TaskService ts = new TaskService(context);
				
				HolidayTaskService hts = new HolidayTaskService(context);
				hts.normalizeHolidayTasks();
				
				List<HolidayTask> htl = hts.getHolidayTasksInMonth();
				ts.normalizeHoliday(htl);
				
				handler.sendEmptyMessage(SUCCESS);    
			}
		}.start();
	}
	
	/**
	 * Runs normalizeSystemContact and normalizeImportantEvents, then refreshTasks, and always
	 * reports SUCCESS.
	 */
	public void importBirthday(final Context context,final Handler handler){
		new Thread(){
			@Override
			public void run() {
				TaskService ts = new TaskService(context);
				
				ts.normalizeSystemContact();
				ts.normalizeImportantEvents();
				ts.refreshTasks();
				
				handler.sendEmptyMessage(SUCCESS);
			}
		}.start();
	}
}
