package com.dalbemex.danke.reminder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.XFService;
import com.dalbemex.danke.reminder.dialog.HolidayDialog;
import com.dalbemex.danke.reminder.model.XFDate;
import com.dalbemex.danke.reminder.model.XFEntity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The holiday dialog's layout, and the strings that spoken times are read with. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void holidayDialogInflatesItsLayoutAndStoresThePick() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String[] picked = new String[1];
		HolidayDialog dialog = new HolidayDialog(a, (text, position) -> picked[0] = text, R.style.Dialog);
		dialog.showDialog();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = dialog.findViewById(R.id.holidaylist_view);
		assertNotNull(list);
		assertEquals(4, list.getAdapter().getCount()); // 3, 7, 15 or 30 days
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals(30, Setting.getVisableHolidayRemindDays(app));
		assertNotNull(picked[0]);
	}

	@Test
	public void spokenTimesAreReadWithTheTimeWordStrings() {
		assertEquals(at(1, 15, 0), spoken("明天下午三点开会"));
		assertEquals("开会", content);
		assertEquals(at(2, 9, 30), spoken("后天上午九点半交报告"));
		assertEquals(at(0, 20, 0) > System.currentTimeMillis() ? at(0, 20, 0) : at(1, 20, 0), spoken("晚上八点看电影"));
	}

	private String content;

	/** What WidgetFloatActivity does with recognised words: every rule found in them, then the time. */
	private long spoken(String words) {
		XFAnalyzeUtils utils = new XFAnalyzeUtils();
		utils.clearDate();
		XFDate date = new XFDate();
		content = words;
		for (XFEntity xf : new XFService(app).getAllXFNorms()) {
			if (StringUtil.isNotNullOrEmpty(content) && content.contains(xf.name)) {
				utils.changeToTimeByString(app, content, xf, date);
				content = utils.returnContent();
			}
		}
		long time = utils.returnTime(date, app, content);
		content = utils.returnContent();
		return time / 1000 * 1000; // the parse keeps the milliseconds of now
	}

	private static long at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
