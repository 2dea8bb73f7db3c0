package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.MessageSendService;
import com.dalbemex.danke.reminder.ui.list.MainTaskListView;
import com.dalbemex.danke.reminder.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class InviteShareTest {
	private TwoUsers host;
	private final List<ServiceController<MessageSendService>> smsServices = new ArrayList<>();

	@Before
	public void setUp() {
		host = new TwoUsers();
	}

	@After
	public void tearDown() {
		for (ServiceController<MessageSendService> c : smsServices) c.destroy();
		host.tearDown();
	}

	private View invitePage() {
		UserFriendActivity a = Robolectric.buildActivity(UserFriendActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.more_pager);
		pager.setCurrentItem(2);
		Host.settle(100);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
	}

	/** The phone: a SIM, and the SMS service Robolectric lacks (one subscription, no IMS). */
	private static void phoneCanText(Context app) {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
			@Override
			public int getPreferredSmsSubscription() {
				return 1;
			}

			@Override
			public boolean isImsSmsSupportedForSubscriber(int subscription) {
				return false;
			}
		});
	}

	/** Creates the text-message service, which the host hands to whoever binds it. */
	private ServiceController<MessageSendService> smsService() {
		ServiceController<MessageSendService> c = Robolectric.buildService(MessageSendService.class).create();
		smsServices.add(c);
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, MessageSendService.class),
				c.get().onBind(null));
		return c;
	}

	/** "SMS invite" on the friends screen's third page: the invite screen it opens. */
	private ActivityController<MsgInviteFriendActivity> openInvite() {
		invitePage().findViewById(R.id.text_msg_invite_friend).performClick();
		Intent open = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MsgInviteFriendActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<MsgInviteFriendActivity> c = Robolectric.buildActivity(MsgInviteFriendActivity.class, open).setup();
		Host.settle(100);
		return c;
	}

	/** Picks the contact in this row, types the words and sends; true once the invitation went to that number. */
	private static boolean invite(MsgInviteFriendActivity invite, int row, String words, String number) {
		ListView contacts = (ListView) invite.findViewById(android.R.id.list);
		contacts.performItemClick(contacts.getChildAt(row), row, contacts.getItemIdAtPosition(row));
		((EditText) invite.findViewById(R.id.edit_invite_content)).setText(words);
		invite.findViewById(R.id.text_invite_send).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		String invitation = invite.getString(R.string.msg_invite_message);
		return TwoUsers.await(() -> sms.getLastSentTextMessageParams() != null
				&& invitation.equals(sms.getLastSentTextMessageParams().getText())
				&& number.equals(sms.getLastSentTextMessageParams().getDestinationAddress()), 3000);
	}

	/** The SMS invite sends my words and the app's invitation to the contact I pick. */
	@Test
	public void inviteBySms() {
		TwoUsers.AddressBook.install("小红", "13800138000");
		phoneCanText(host.app);
		smsService();
		assertTrue(invite(openInvite().get(), 0, "一起用贴心提醒吧", "13800138000"));
	}

	/** Invitations sent after the text-message service was created again go through its new instance. */
	@Test
	public void inviteAgainAfterTheSmsServiceRestarted() {
		TwoUsers.AddressBook.install("小红", "13800138000", "小明", "13900139000");
		phoneCanText(host.app);
		ServiceController<MessageSendService> first = smsService();
		ActivityController<MsgInviteFriendActivity> screen = openInvite();
		assertTrue(invite(screen.get(), 0, "你好", "13800138000"));
		screen.pause().stop().destroy();
		smsServices.remove(first);
		first.destroy();
		smsService();
		assertTrue(invite(openInvite().get(), 1, "你好", "13900139000"));
	}

	/** With no WeChat installed, the WeChat invite offers to install it and opens its site. */
	@Test
	public void inviteByWeChatWithoutWeChat() {
		View page = invitePage();
		page.findViewById(R.id.text_wx_invite_friend).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tip_ok).performClick();
		Intent open = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://weixin.qq.com/", open.getDataString());
	}

	/**
	 * WeChat asks the app for a reminder while the app runs. The entry screen opens the main list in chat mode
	 * (a new screen over WeChat's entry, as singleTop starts it), where tapping a reminder shares it instead of
	 * opening it; WeChat's answer closes both and leaves my own main list. WeChat is not installed here: the SDK
	 * stand-in finds no WeChat request in the entry intent, so the test hands the entry screen the request the SDK
	 * would decode, and the share itself goes nowhere.
	 */
	@Test
	public void shareReminderIntoWeChat() throws Exception {
		Task task = new Task();
		task.subject = "周六爬山";
		task.categoryId = 1;
		task.molds = TaskMolds.INVITED.getValue();
		task.startTime = System.currentTimeMillis() + 3600000L;
		task.creationTime = System.currentTimeMillis();
		long taskId = new TaskService(host.app).addTask(task).taskId;
		MainActivity mine = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().get();

		ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup();
		assertNull(shadowOf(entry.get()).getNextStartedActivity());
		entry.get().onReq(new BaseReq() {
			@Override
			public int getType() {
				return 3; // ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX
			}
		});
		Intent open = shadowOf(entry.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// singleTop: over WeChat's entry screen the main list starts anew, with the WeChat request in its intent
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, host.app.getPackageManager().getActivityInfo(open.getComponent(), 0).launchMode);
		MainActivity chat = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Host.settle(200);
		assertTrue(chat.isFromChat);
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.img_list_friend).getVisibility());

		MainTaskListView list = chat.returnList();
		boolean tapped = false;
		for (View v : all(list)) {
			if (v.getId() == R.id.storkeLayout && Long.valueOf(taskId).equals(v.getTag())) tapped = v.performClick();
		}
		assertTrue(tapped);
		Host.settle(200);
		assertEquals(-1, list.currentTaskAdapter.getQuickEditId());

		entry.get().onResp(new BaseResp() {
		});
		assertTrue(entry.get().isFinishing());
		assertTrue(chat.isFinishing());
		assertFalse(mine.isFinishing());
	}

	private static List<View> all(View v) {
		List<View> out = new ArrayList<>();
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}
}
