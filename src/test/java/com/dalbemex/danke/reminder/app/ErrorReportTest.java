package com.dalbemex.danke.reminder.app;

import static com.dalbemex.danke.reminder.service.impl.Partner.goOnline;
import static com.dalbemex.danke.reminder.service.impl.Partner.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Build;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.service.impl.Partner;
import com.dalbemex.danke.reminder.util.DeviceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.UUID;

import stub.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
	private Application app;
	private ServiceController<AssistantService> service;

	@Before
	public void setUp() {
		Host.reset();
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Reports that came to the server's /userError/add holding this text. */
	private static int reports(String text) {
		int n = 0;
		for (String p : AppServer.posted("/userError/add")) {
			n += p.contains(text) ? 1 : 0;
		}
		return n;
	}

	/** A thread of the app that dies of an uncaught error, as the crash handler sees it. */
	private static void crash(Runnable failing) throws InterruptedException {
		Thread t = new Thread(failing, "worker");
		t.start();
		t.join();
	}

	@Test
	public void crashIsReportedToTheServer() throws Exception {
		long me = Partner.signUp(app);
		String text = "闹钟崩溃 " + UUID.randomUUID();
		crash(() -> {
			throw new IllegalStateException(text);
		}); // with the service down (the process dies), the report waits in the queue
		assertEquals(0, reports(text));

		service = goOnline(app);
		assertTrue(waitFor(() -> reports(text) == 1));
		String report = Arrays.stream(AppServer.posted("/userError/add")).filter(p -> p.contains(text)).findFirst().get();
		assertTrue(report, report.contains("\"clientId\":\"" + me + "\""));
		assertTrue(report, report.contains("\"deviceId\":\"" + DeviceUtil.getDeviceId(app) + "\""));
		assertTrue(report, report.contains("\"sdkVersionCode\":\"" + Build.VERSION.SDK_INT + "\""));
		assertTrue(report, report.contains("IllegalStateException"));
	}

	@Test
	public void sameErrorTwiceInARowIsSentOnce() throws Exception {
		Partner.signUp(app);
		service = goOnline(app);
		String text = "重复错误 " + UUID.randomUUID();
		Runnable failing = () -> {
			throw new IllegalStateException(text);
		};
		crash(failing);
		assertTrue(waitFor(() -> reports(text) == 1));
		crash(failing);
		assertTrue(waitFor(() -> new TaskWithServerDBService(app).getAllTasks().stream()
				.allMatch(t -> t.getStatus() == ITaskWithServerDBService.Status.PushedToXmppServer.ordinal())));
		String other = "另一错误 " + UUID.randomUUID();
		crash(() -> {
			throw new IllegalStateException(other);
		});
		assertTrue(waitFor(() -> reports(other) == 1));
		assertEquals(1, reports(text));
	}
}
