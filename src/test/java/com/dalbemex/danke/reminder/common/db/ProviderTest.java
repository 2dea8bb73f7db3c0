package com.dalbemex.danke.reminder.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three content providers over danke.db, as TaskService, FriendDBService and TaskWithServerDBService use them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void taskRowsAreQueriedAndUpdatedThroughTheTaskProvider() {
		TaskService service = new TaskService(app);
		Task task = new Task();
		task.subject = "取快递";
		task.group = GroupMode.LATER;
		task.startTime = System.currentTimeMillis() + 3600000L;
		task.creationTime = System.currentTimeMillis();
		long id = service.addTask(task).taskId;
		service.updateServerAndCreator(id, 4711L, 1L);
		Task other = new Task();
		other.subject = "买菜";
		other.group = GroupMode.LATER;
		other.creationTime = System.currentTimeMillis();
		service.addTask(other);

		List<Task> byServer = service.getTaskByServerId(4711L);
		assertEquals(1, byServer.size());
		assertEquals(id, byServer.get(0).taskId);
		task.taskId = id;
		task.subject = "取两个快递";
		service.updateSubject(task); // the row URI
		assertEquals("取两个快递", service.getTaskById(id).subject);

		// a row URI with a selection narrows that row; an unknown path is refused
		Uri row = Uri.withAppendedPath(TaskProvider.CONTENT_URI, String.valueOf(id));
		Cursor c = app.getContentResolver().query(row, new String[] {"subject"}, "server_id=?", new String[] {"1"}, null);
		assertEquals(0, c.getCount());
		c.close();
		c = app.getContentResolver().query(row, new String[] {"subject"}, "server_id=?", new String[] {"4711"}, null);
		assertEquals(1, c.getCount());
		c.close();
		try {
			app.getContentResolver().insert(row, new ContentValues());
			throw new AssertionError("insert into a row URI");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void friendsAndServerQueueGoThroughTheirProviders() {
		List<Uri> changed = new ArrayList<>();
		app.getContentResolver().registerContentObserver(FriendDBProvider.CONTENT_URI, true,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange, Uri uri) {
						changed.add(uri);
					}
				});
		FriendDBService friends = new FriendDBService(app);
		Friend f = new Friend();
		f.setName("小王");
		f.setServerId("88");
		friends.addFriend(f, new AttendeeService(app));
		shadowOf(Looper.getMainLooper()).idle();
		Friend read = friends.getFriendByServerId("88");
		assertEquals("小王", read.getName());
		assertEquals(Uri.withAppendedPath(FriendDBProvider.CONTENT_URI, read.getId().toString()), changed.get(0));
		read.setName("王五");
		friends.updateFriend(read);
		assertEquals("王五", friends.getFriendById(read.getId()).getName());

		TaskWithServerDBService queue = new TaskWithServerDBService(app);
		TaskWithServer t = new TaskWithServer();
		t.setKey("20");
		t.setSerialNumber("sn-1");
		t.setType(12);
		t.setStatus(0);
		queue.addTask(t);
		TaskWithServer stored = queue.getTaskBySerialNumber("sn-1");
		assertEquals("20", stored.getKey());
		assertEquals(12, stored.getType().intValue());
		stored.setStatus(2);
		queue.updateTask(stored);
		assertEquals(2, queue.getTaskById(stored.getId()).getStatus().intValue());
		queue.deleteTask(stored.getId());
		assertNull(queue.getTaskBySerialNumber("sn-1"));
		assertTrue(queue.getAllTasks().isEmpty());
	}
}
