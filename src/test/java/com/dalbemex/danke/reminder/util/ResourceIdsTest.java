package com.dalbemex.danke.reminder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.widget.ListView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.XFService;
import com.dalbemex.danke.reminder.dialog.HolidayDialog;
import com.dalbemex.danke.reminder.model.XFDate;
import com.dalbemex.danke.reminder.model.XFEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: the resource ids the code writes as numbers still resolve to what their users need. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	private static final String[] TYPES = { null, "attr", "drawable", "layout", "anim", null, null, null, "color",
			"integer", "dimen", "string", "style", null, "id" };

	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void everyNumericIdInTheCodeIsAResourceOfItsType() throws IOException {
		Map<Integer, String> ids = new TreeMap<>();
		Pattern number = Pattern.compile("\\b(21[0-9]{8})\\b");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = number.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find()) {
					long v = Long.parseLong(m.group(1));
					if ((v >>> 24) == 0x7f && v <= Integer.MAX_VALUE) {
						ids.put((int) v, f.getFileName().toString());
					}
				}
			}
		}
		assertTrue(ids.size() > 150);
		Resources res = app.getResources();
		List<String> wrong = new ArrayList<>();
		for (Map.Entry<Integer, String> e : ids.entrySet()) {
			int type = (e.getKey() >> 16) & 0xff;
			String want = type < TYPES.length ? TYPES[type] : null;
			String got;
			try {
				got = res.getResourceTypeName(e.getKey());
			} catch (Resources.NotFoundException x) {
				got = "missing";
			}
			if (want != null && !want.equals(got)) {
				wrong.add(Integer.toHexString(e.getKey()) + " (" + e.getValue() + "): " + got + ", not " + want);
			}
		}
		assertEquals(List.of(), wrong);
	}

	@Test
	public void holidayDialogInflatesItsNumberedLayout() {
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
	public void spokenTimesAreReadWithTheNumberedStrings() {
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
