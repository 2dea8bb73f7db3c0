/*
 * Declares the push manager's operations. It queues friend-related tasks (request, accept, reject,
 * delete) and schedule tasks (add, update, delete, per-field updates, reminders, read marks). It
 * also covers attachment downloads, feedback and error uploads, config sync, network and XMPP
 * client hooks, and a failure counter.
 */
package com.dalbemex.danke.reminder.service.impl;

import android.content.Context;

import com.dalbemex.danke.reminder.xmpp.client.IClient;

public interface IPushManager {

	public void destroy();

	public void addFriendDeleteTask(final Long SchedulingId);// 好友删除好友

	public void addFriendRequestTask(final Long id, final String key);// 添加好友

	public void addFriendRejectTask(final Long SchedulingId, final String content);// 拒绝添加好友

	public void addFriendAcceptTask(final Long SchedulingId);// 接受添加朋友

	public void updateHoliday(final String title);// 更新节日

	public void stopMe();// 停止服务

	public void syncConfig();// 同步配置

	public void onNetworkConnected();// 网络连接

	public void setXmppClient(final IClient client);// 客户端

	public void addSendFeedbackToServer(final String info); // 发送反馈消息

	public void uploadUserErrorToServer(final String info);// 上传用户错误信息

	public void addMsgSendFailedSystemMessage(final Context mContext, final String banner);// 添加消息发送失败的系统消息

	public void addUpdateUserInfoTask();// 添加更新用户信息任务

	public void addSchedule(Long SchedulingId);

	public void changeItem(Long eventServerId);

	public void updateSchedule(Long scheduleServerId);

	public void scheduleHasReminde(Long schedulingServerId);

	public void scheduleHasReaded(Long schedulingServerId);

	public void deleteSchedule(String schedulingEventId, Boolean isNotifyTask);

	public void createDownAttachemnt(String eventAttachmentServerId);// 创建下载附件

	/**
	 * Overload of updateSchedule(Long) that takes the isNotifyTask flag, which the per-field
	 * update methods below also take.
	 */
	public void updateSchedule(Long scheduleServerId, Boolean isNotifyTask);

	public void updateScheduleLocation(Long scheduleId, Boolean isNotifyTask);// 更新日程地点

	public void updateScheduleStatus(Long scheduleId, Boolean isNotifyTask);// 更新日程状态

	public void updateScheduleImage(Long scheduleId, Boolean isNotifyTask);// 更新日程图片

	public void updateScheduleTimeAndRing(Long scheduleId, Boolean isNotifyTask);// 更新日程时间和铃声

	public void updateScheduleSubject(Long scheduleId, Boolean isNotifyTask);// 更新日程主题

	public void downloadTaskNotFriendPhoto(long scheduleId);// 下载非好友照片

	public void changePartner(Long partnerId);// 更新合作伙伴

	public int getFailCount();

}
