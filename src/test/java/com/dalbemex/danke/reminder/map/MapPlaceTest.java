package com.dalbemex.danke.reminder.map;

import static com.dalbemex.danke.reminder.Host.rowOf;
import static com.dalbemex.danke.reminder.Host.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.Setting;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.AppServer;

/** A place and a location reminder on the map stand-in; the route to a task's place. */
@RunWith(RobolectricTestRunner.class)
public class MapPlaceTest {

	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		com.dalbemex.danke.reminder.activity.MainListTest.noGuideShowing();
		AppServer.start(); // answers the map's reachability probe (www.baidu.com)
	}

	@Test
	public void placeFromMyLocationWithALocationReminder() {
		Setting.setServerId(app, 77);
		standAt(39.90, 116.40);
		long id = add("去银行", null);
		MainActivity a = launch();
		rowOf(a, id).findViewById(R.id.storkeLayout).performClick();
		Host.settle(100);
		rowOf(a, id).findViewById(R.id.setPlace).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(BaiduMapLocationActivity.class.getName(), started.getComponent().getClassName());
		BaiduMapLocationActivity map = Robolectric.buildActivity(BaiduMapLocationActivity.class, started).setup().get();
		mapShown(map, R.id.bmapsView); // the reachability probe, then the map
		idle(2100); // the map reads my position after 2 s
		MapView mapView = map.findViewById(R.id.bmapsView);
		GeoPoint here = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);

		map.findViewById(R.id.checkLocationReminde).performClick();
		assertEquals(Boolean.TRUE, map.findViewById(R.id.checkLocationReminde).getTag());
		map.findViewById(R.id.img_more_go_home).performClick();
		// saving waits up to 3 s for an address; the geo stand-in gives the point's coordinates
		for (int i = 0; i < 300 && !map.isFinishing(); i++) {
			Host.settle(30);
		}
		assertTrue(map.isFinishing());

		Task saved = new TaskService(app).getTaskById(id);
		assertEquals(here.getLatitudeE6() / 1e6, saved.placeLatitude, 1e-4);
		assertEquals(here.getLongitudeE6() / 1e6, saved.placeLongitude, 1e-4);
		assertEquals(39.90, saved.placeLatitude, 0.01); // my position, shifted into Baidu's coordinates
		String place = String.format(java.util.Locale.US, "%.6f, %.6f", saved.placeLatitude, saved.placeLongitude);
		assertEquals(place, saved.place);
		Host.settle(100);
		assertEquals(place, ((TextView) rowOf(a, id).findViewById(R.id.txt_item_show_placle)).getText().toString());
		assertTrue(saved.locationReminde);
		Calendar in4Days = Calendar.getInstance();
		in4Days.add(Calendar.DAY_OF_MONTH, 4);
		Calendar lr = Calendar.getInstance();
		lr.setTimeInMillis(saved.lrTime);
		assertEquals(in4Days.get(Calendar.DAY_OF_YEAR), lr.get(Calendar.DAY_OF_YEAR));
		assertEquals(0, lr.get(Calendar.HOUR_OF_DAY));
		assertTrue(locationReminderSet(id));
		assertEquals(List.of(Type.UpdateScheduleLocation + " " + id), queue());
	}

	@Test
	public void withoutALocationProviderTheMapAsksToTurnOneOn() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		long id = add("去银行", null);
		Intent intent = new Intent(app, BaiduMapLocationActivity.class).putExtra("id", id).putExtra("lrTime", -1L);
		BaiduMapLocationActivity map = Robolectric.buildActivity(BaiduMapLocationActivity.class, intent).setup().get();
		mapShown(map, R.id.bmapsView);
		android.app.Dialog gps = ShadowDialog.getLatestDialog();
		assertTrue(gps.isShowing());
		gps.findViewById(R.id.gps_setting).performClick();
		idle(600);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
	}

	@Test
	public void routeToAPlaceFromTheRow() {
		standAt(39.90, 116.40);
		long id = add("看展览", new double[] { 39.92, 116.42 });
		MainActivity a = launch();
		rowOf(a, id).findViewById(R.id.storkeLayout).performClick();
		Host.settle(100);
		View row = rowOf(a, id);
		assertEquals("美术馆", ((TextView) row.findViewById(R.id.txt_item_show_placle)).getText().toString());
		row.findViewById(R.id.img_placle_icon).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), started.getComponent().getClassName());
		int[] target = started.getIntArrayExtra("target");
		assertEquals(39920000, target[0]);
		assertEquals(116420000, target[1]);

		BaiduMapActivity map = Robolectric.buildActivity(BaiduMapActivity.class, started).setup().get();
		mapShown(map, R.id.map);
		idle(2100);
		MapView mapView = map.findViewById(R.id.map);
		map.findViewById(R.id.target).performClick();
		GeoPoint centre = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
		assertEquals(39.92, centre.getLatitudeE6() / 1e6, 1e-3);
		map.findViewById(R.id.myLocation).performClick();
		centre = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
		assertEquals(39.90, centre.getLatitudeE6() / 1e6, 0.01);

		// a walking route is asked for; the geo stand-in finds none, so the plan stays a blank page
		map.findViewById(R.id.walk).performClick();
		idle(100);
		assertEquals(map.getResources().getColor(R.color.white), ((TextView) map.findViewById(R.id.walk)).getCurrentTextColor());
		assertEquals(1, ((android.support.v4.view.ViewPager) map.findViewById(R.id.plans)).getAdapter().getCount());

		map.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
	}

	private void standAt(double lat, double lon) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** The proximity alert's intent is held (LocationRemindeManager cancels it when it removes the alert). */
	private boolean locationReminderSet(long taskId) {
		Intent i = new Intent(app, com.dalbemex.danke.reminder.receiver.LocationRemindeManager.class)
				.setAction("com.dalbemex.danke.reminder.INTENT_ACTION_LOCATION_REMIND").putExtra("taskId", taskId);
		return android.app.PendingIntent.getBroadcast(app, (int) taskId, i, android.app.PendingIntent.FLAG_NO_CREATE) != null;
	}

	private long add(String subject, double[] place) {
		Task t = new Task();
		t.subject = subject;
		t.categoryId = 1;
		t.molds = TaskMolds.INVITED.getValue();
		if (place != null) {
			t.place = "美术馆";
			t.placeLatitude = place[0];
			t.placeLongitude = place[1];
		}
		return new TaskService(app).addTask(t).taskId;
	}

	private MainActivity launch() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(100);
		return a;
	}

	/** Lets the map's reachability probe (a thread) answer and the map layout replace the loading one. */
	private static void mapShown(android.app.Activity map, int mapView) {
		for (int i = 0; i < 100 && map.findViewById(mapView) == null; i++) {
			Host.settle(30);
		}
		assertTrue(map.findViewById(mapView) != null);
	}

	private static void idle(long ms) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
