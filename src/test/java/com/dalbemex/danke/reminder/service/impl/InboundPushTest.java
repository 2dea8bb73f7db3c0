package com.dalbemex.danke.reminder.service.impl;

import static com.dalbemex.danke.reminder.service.impl.Partner.goOnline;
import static com.dalbemex.danke.reminder.service.impl.Partner.sent;
import static com.dalbemex.danke.reminder.service.impl.Partner.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.enums.AttendeeStatus;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForItems;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForLocation;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForPartners;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForSubject;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForTimeAndRing;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.UserMessageVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class InboundPushTest {
	private static final String A = "com.dalbemex.danke.reminder.";
	private Application app;
	private ServiceController<AssistantService> service;
	private Partner partner;
	private Friend friend;
	private long me;

	@Before
	public void setUp() {
		Host.reset();
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
		me = Partner.signUp(app);
		partner = new Partner(app);
		friend = partner.befriend(app, me);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		partner.close();
	}

	/** The partner's new schedule with the user as its partner, on the server, as the partner's app posts it. */
	private long partnerSchedule(String subject) {
		ScheduleVO vo = new ScheduleVO();
		vo.setOwnerId(String.valueOf(partner.id));
		vo.setSubject(subject);
		vo.setStatus("0");
		vo.setCategory_id("1");
		vo.setSelectDateType("0");
		vo.setCreation_time(String.valueOf(System.currentTimeMillis()));
		vo.setStartTime(String.valueOf(System.currentTimeMillis() + 86400000L));
		long sid = Long.valueOf(partner.json.addSchedule(vo).getId());
		ScheduleVOForPartners partners = new ScheduleVOForPartners();
		partners.setId(sid);
		ScheduleVOForPartners.SchedulePartnerVO p = new ScheduleVOForPartners.SchedulePartnerVO();
		p.setPartnerId(me);
		p.setName("我");
		partners.setPartners(new ArrayList<>(Arrays.asList(p)));
		partner.json.updateSchedulePartners(partners);
		return sid;
	}

	private Task local(long serverId) {
		return new TaskService(app).getByServerId(serverId);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The partner's invitation, pushed and taken in; returns the local task. */
	private Task invited(long sid) {
		partner.command(sid + " " + A + "INTENT_SCHEDULE_PARTNER_CHANGE", me);
		assertTrue(waitFor(() -> sent(app, A + "INTENT_MESSAGE_ADD_SCHEDULE_ACTION") != null));
		return local(sid);
	}

	@Test
	public void partnerSchedulePushesAreAppliedAndNotified() {
		service = goOnline(app);
		long sid = partnerSchedule("看电影");
		Task t = invited(sid);
		assertEquals(t.taskId, sent(app, A + "INTENT_MESSAGE_ADD_SCHEDULE_ACTION").getLongExtra("id", -1));
		assertEquals("看电影", t.subject);
		assertEquals(TaskMolds.INVITED.getValue(), t.molds.intValue());
		assertNotNull(shadowOf(notifications()).getNotification(111102));
		assertTrue(waitFor(() -> partner.got(A + "INTENT_SCHEDULE_HAS_RECEIVED") != null));
		assertEquals(String.valueOf(AttendeeStatus.HASRECEIVED.getValue()),
				partner.json.getPartnerByScheduleIdAndParnterId(sid, me).getPartnerStatus());

		// no main list is showing (one left open by an earlier test would still count), so a notice tells of the change
		ReflectionHelpers.setStaticField(MainActivity.class, "created", false);
		ScheduleVOForSubject subject = new ScheduleVOForSubject();
		subject.setId(sid);
		subject.setSubject("看新电影");
		partner.json.updateScheduleSubject(subject);
		partner.command(sid + " " + A + "INTENT_ACTION_UPDATE_TASK_SUBJECT", me);
		assertTrue(waitFor(() -> "看新电影".equals(local(sid).subject)));
		assertTrue(waitFor(() -> shadowOf(notifications()).getNotification((int) t.taskId) != null)); // "reminder changed"

		ScheduleVOForItems items = new ScheduleVOForItems();
		items.setId(sid);
		ScheduleVOForItems.ScheduleItemVO item = new ScheduleVOForItems.ScheduleItemVO();
		item.setContent("带爆米花");
		item.setCreateTime(System.currentTimeMillis());
		items.setItems(new ArrayList<>(Arrays.asList(item)));
		partner.json.updateScheduleItems(items);
		partner.command(sid + " " + A + "INTENT_SCHEDULE_ITEM_CHANGE", me);
		assertTrue(waitFor(() -> {
			Task x = new TaskService(app).getTaskById(t.taskId, true, false);
			return x.notes != null && x.notes.size() == 1 && "带爆米花".equals(x.notes.get(0).title);
		}));

		partner.json.deleteSchedule(sid);
		partner.command(sid + " " + A + "INTENT_SCHEDULE_DELETE_SCHEDULE", me);
		assertTrue(waitFor(() -> local(sid) == null));
	}

	@Test
	public void eachPartUpdateReplacesItsFields() {
		service = goOnline(app);
		long sid = partnerSchedule("晨跑");
		invited(sid);

		ScheduleVOForLocation place = new ScheduleVOForLocation();
		place.setId(sid);
		place.setPlace("奥林匹克公园");
		place.setPlaceLatitude(40.0);
		place.setPlaceLongitude(116.39);
		place.setLocationReminde(true);
		partner.json.updateScheduleLocation(place);
		partner.command(sid + " " + A + "INTENT_ACTION_UPDATE_TASK_LOCATION", me);
		assertTrue(waitFor(() -> "奥林匹克公园".equals(local(sid).place) && local(sid).locationReminde));

		long next = System.currentTimeMillis() + 3 * 86400000L;
		ScheduleVOForTimeAndRing time = new ScheduleVOForTimeAndRing();
		time.setId(sid);
		time.setStartTime(next);
		time.setStatus(0);
		time.setSelectDateType(0);
		partner.json.updateScheduleTimeAndRing(time);
		partner.command(sid + " " + A + "INTENT_ACTION_UPDATE_TASK_TIMEANDRING", me);
		assertTrue(waitFor(() -> Long.valueOf(next).equals(local(sid).startTime)));

		ScheduleVO whole = partner.json.getSchedule(sid);
		whole.setSubject("夜跑");
		partner.json.updateSchedule(whole);
		partner.command(sid + " " + A + "INTENT_SCHEDULE_UPDATE_SCHEDULE", me);
		assertTrue(waitFor(() -> "夜跑".equals(local(sid).subject)));
		assertTrue(local(sid).isNotifyed);
	}

	@Test
	public void scheduleAddedOnMyOtherDeviceAndImageRefreshArrive() throws Exception {
		service = goOnline(app);
		ScheduleVO mine = new ScheduleVO();
		mine.setOwnerId(String.valueOf(me));
		mine.setSubject("交房租");
		mine.setStatus("0");
		mine.setCategory_id("1");
		mine.setStartTime(String.valueOf(System.currentTimeMillis() + 86400000L));
		long sid = Long.valueOf(partner.json.addSchedule(mine).getId());
		// My other device announces it to my account only (ProcessScheduleAddTaskThread); here the other user's
		// client stands in for the sending device, as the handler does not look at the sender.
		partner.command(sid + " " + A + "INTENT_SCHEDULE_ADD_SCHEDULE", me);
		assertTrue(waitFor(() -> local(sid) != null));
		assertTrue(local(sid).isOwner);
		assertEquals("交房租", local(sid).subject);

		// The device that set a photo uploads it and tells the schedule's users to refresh it.
		byte[] photo = ("照片 " + sid).getBytes(StandardCharsets.UTF_8);
		File upload = File.createTempFile("stamp", ".png");
		Files.write(upload.toPath(), photo);
		ScheduleVOForImage image = new ScheduleVOForImage();
		image.setId(sid);
		image.setStampType(TaskStampType.PHOTO.getValue());
		image.setStampValue("stamp_" + sid);
		partner.json.updateScheduleImage(image, upload);
		partner.command(sid + " " + A + "INTENT_ACTION_REFUSH_TASK_IMAGE", me);
		File local = new File(Config.getStampTempPath(), "stamp_" + sid);
		assertTrue(waitFor(() -> local.length() == photo.length && rowsDone(ITaskWithServerDBService.Type.Wifi_Download_Attachment)));
	}

	private boolean rowsDone(ITaskWithServerDBService.Type type) {
		for (TaskWithServer t : new TaskWithServerDBService(app).getAllTasks()) {
			if (t.getType() == type.ordinal() && t.getStatus() < ITaskWithServerDBService.Status.PushedToXmppServer.ordinal()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void receiptsAreShownToTheCreator() {
		service = goOnline(app);
		Task task = new Task();
		task.subject = "家庭聚餐";
		task.categoryId = 1;
		task.group = GroupMode.LATER;
		task.isOwner = true;
		task.creator = me;
		task.startTime = System.currentTimeMillis() + 86400000L;
		task.creationTime = System.currentTimeMillis();
		Attendee a = new Attendee();
		a.name = friend.getName();
		a.friend = friend;
		a.type = AttendeeType.FRIEND;
		task.attendees = new ArrayList<>(Arrays.asList(a));
		task = new TaskService(app).addTask(task);
		ScheduleVO vo = new ScheduleVO();
		vo.setOwnerId(String.valueOf(me));
		vo.setSubject(task.subject);
		long sid = Long.valueOf(partner.json.addSchedule(vo).getId());
		new TaskService(app).updateServerAndCreator(task.taskId, sid, me);
		int taskId = (int) task.taskId;
		SchedulingEventDBService events = new SchedulingEventDBService(app);
		NotificationManager nm = notifications();

		String[] actions = {"INTENT_SCHEDULE_HAS_RECEIVED", "INTENT_SCHEUDLE_HAS_READED", "INTENT_SCHEDULE_HAS_REMINDED"};
		SchedulingState[] states = {SchedulingState.Receiver, SchedulingState.Readed, SchedulingState.Reminded};
		for (int i = 0; i < actions.length; i++) {
			nm.cancelAll();
			partner.command(sid + " " + A + actions[i], me);
			int state = states[i].getValue();
			assertTrue(actions[i], waitFor(() -> {
				List<SchedulingEvent> es = events.getEventByTaskIdWithType(taskId, SchedulingType.TASKFB.getValue());
				return es.size() == 1 && es.get(0).state == state && shadowOf(nm).getNotification((int) partner.id) != null;
			}));
		}
		Attendee seen = new AttendeeService(app).getAttendeeByServerIdAndTaskId(task.taskId, partner.id);
		assertEquals(AttendeeStatus.HASRECEIVED, seen.status);
	}

	@Test
	public void systemMessageAndSystemReminderArrive() {
		service = goOnline(app);
		UserMessageVO message = new UserMessageVO();
		message.setContent("服务器维护通知：今晚十点");
		long mid = Long.valueOf(partner.json.addUserMessage(message).getId());
		AppServer.push(mid + " " + A + "INTENT_MESSAGE_SYSTEM_FROM_SERVER", me);
		AppServer.push("1 " + A + "INTENT_ACTION_SYSTEM_REMIND_PUSH", me); // data/system-schedules.json

		SchedulingEventDBService events = new SchedulingEventDBService(app);
		assertTrue(waitFor(() -> shadowOf(notifications()).getNotification(12222) != null));
		assertEquals(1, events.getEventByType(SchedulingType.SYSTEM_MSG_SERVER.getValue()).size());
		assertEquals("服务器维护通知：今晚十点", events.getEventByType(SchedulingType.SYSTEM_MSG_SERVER.getValue()).get(0).des);
		assertTrue(waitFor(() -> new TaskService(app).getSystemPushTaskBySystemRemindId(1) != null));
		Task remind = new TaskService(app).getSystemPushTaskBySystemRemindId(1);
		assertEquals("世界地球日：今天少开一天车", remind.subject);
		assertEquals(TaskStampType.PHOTO, remind.stampType);
		assertTrue(new File(Config.getStampTempPath(), remind.stampValue).length() > 0);
	}

	@Test
	public void unfinishedImportOfMySchedulesIsCompletedByThePushService() {
		long sid = partnerSchedule("读书会");
		Setting.setIsDownloadingMyTasks(app, true); // as an import cut off mid-way leaves it
		service = goOnline(app);
		assertTrue(waitFor(() -> sent(app, A + "INTENT_ACTION_END_DOWNLOAD_MYSCHEDULE") != null));
		assertNotNull(sent(app, A + "INTENT_ACTION_START_DOWNLOAD_MYSCHEDULE"));
		Task t = local(sid);
		assertEquals("读书会", t.subject);
		assertEquals(TaskMolds.INVITED.getValue(), t.molds.intValue());
		assertFalse(t.isNotifyed);
		assertTrue(waitFor(() -> !Setting.getIsDownloadingMyTasks(app)));
	}
}
