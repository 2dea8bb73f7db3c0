package com.dalbemex.danke.reminder.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.dalbemex.danke.reminder.enums.AlarmPreType;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {

	@Test
	public void storedTaskIsReadBackFromDankeDb() {
		Context context = RuntimeEnvironment.getApplication();
		Task task = new Task();
		task.subject = "买牛奶";
		task.group = GroupMode.LATER;
		task.startTime = System.currentTimeMillis() + 3600000L;
		task.creationTime = System.currentTimeMillis();
		task.stampValue = "stamp_one";
		task.preCount = 90;
		task.preUnit = AlarmPreType.MINUTE.getValue();
		task.preIsCustom = true;
		TaskService service = new TaskService(context);
		long id = service.addTask(task).taskId;

		Task read = service.getTaskById(id);
		assertNotNull(read);
		assertEquals("买牛奶", read.subject);
		assertEquals("stamp_one", read.stampValue);
		assertEquals(90, (int) read.preCount);
		assertTrue(read.preIsCustom);
		Cursor c = DBOpenHelper.getInstance(context).getReadableDatabase()
				.rawQuery("select subject from task where _id=?", new String[] {String.valueOf(id)});
		c.moveToFirst();
		assertEquals("买牛奶", c.getString(0));
		c.close();
	}
}
