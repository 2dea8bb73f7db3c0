/*
 * Shows a map with a destination passed in the launching intent and the device's own location, and
 * plans driving, transit or walking routes between them. onCreate first shows a network-error
 * layout and checks connectivity in the background. If the check succeeds, initView swaps in the
 * map layout. Two seconds later it reads the location fix and reverse-geocodes it, and the address
 * callback sets the city, starts the route search for currentRouteType and fits the zoom. Search
 * results fill RoutePlanAdapter's pager, whose selected page swaps the route overlays on the map.
 * The zoom buttons, the map-move listener and the scale bar all share currentZoomLevel.
 */
package com.dalbemex.danke.reminder.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLine;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKRoutePlan;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKStep;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.dialog.CheckGpsDialog;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.receiver.LocationRemindeManager;
import com.dalbemex.danke.reminder.ui.ScalePlateView;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.NetworkUtil;
import com.dalbemex.danke.reminder.util.UnitUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnTouchListener so that the zoom-in and zoom-out images send their touches to
 * onTouch, which handles press-and-hold repeat zooming.
 */
public class BaiduMapActivity extends MapActivity implements OnTouchListener {

	private Context mContext;
	/**
	 * Set true in onCreate and false in onDestroy; the loading dialog and GPS prompt are shown or
	 * dismissed only while it is true.
	 */
	private boolean isValidate;
	/**
	 * Read from the intent extra "flag" in initHead; finshAnimation uses it to pick the exit
	 * transition pair.
	 */
	boolean flag;
	private TextView mBtnDrive = null;
	private TextView mBtnTransit = null;
	private TextView mBtnWalk = null;
	private ImageView img_drive;
	private ImageView img_transit;
	private ImageView img_walk;
	private BMapManager bMapManager;

	private MapView mMapView = null;
	private MKSearch mSearch = null;

	private MyLocationOverlay mLocationOverlay = null;
	/**
	 * Destination built from the two-int "target" extra, read as E6 latitude and longitude (see
	 * initZoom), and the end node of every route search.
	 */
	private GeoPoint endPoint = null;
	/**
	 * Route overlays currently on the map; setOverlay removes the whole set before adding the next
	 * one.
	 */
	private List<Overlay> currentOverlays = null;
	/**
	 * City name from the reverse-geocode result, required by transitSearch; driving and walking
	 * searches pass null instead.
	 */
	private String myCity = null;
	private ImageView zoomInView;
	private ImageView zoomOutView;
	private ViewPager pager = null;
	private RoutePlanAdapter planAdapter = null;
	/**
	 * One third of the screen height, used as the expanded height of the plan pager.
	 */
	private int contentHeight;
	private RouteType currentRouteType = RouteType.Driving;
	/**
	 * Local copy of the map zoom, kept within 3..18 by zoomIn and zoomOut and resynced from the
	 * map after each move.
	 */
	private int currentZoomLevel;
	public static int LOADINGMAP = 11;
	private ScalePlateView view_palteview;
	/**
	 * Destination marker; showPlanOverlay removes it and nulls this field the first time a plan
	 * page is shown.
	 */
	private TargetOverlay targetOverlay = null;
	/**
	 * Makes sure the button and refreshData request reverseGeocode only once, since each geocode
	 * result restarts the route search.
	 */
	private boolean isHaveMyLocation = false;
	/**
	 * Start node of route searches; SearchButtonProcess ignores taps while it is null.
	 */
	private GeoPoint myPt = null;
	private LoadingDialog loadMap;
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Fallback screen when the connectivity check fails: shows a refresh prompt, and tapping it
	 * reruns initMapParams.
	 */
	private void initNetworkErrorView() {
		final TextView networkerror_content = (TextView) findViewById(R.id.networkerror_content);
		networkerror_content.setText(R.string.pulldown_to_refresh);
		networkerror_content.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.android_refresh_arrow, 0, 0);

		final View refush = findViewById(R.id.networkerror_refush);
		final View layout = findViewById(R.id.networkerror_layout);

		refush.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The listener removes itself so that repeated taps cannot start several checks at
				// once; a fresh listener is set if the check fails again.
				refush.setOnClickListener(null);
				networkerror_content.setText(R.string.waitForNetwork);
				networkerror_content.setCompoundDrawablesWithIntrinsicBounds(
						null, waitNetworkAnim, null, null);
				// AnimationDrawable.start does nothing while the animation is running, so it is
				// stopped first to restart it from the first frame.
				if (waitNetworkAnim.isRunning()) {
					waitNetworkAnim.stop();
				}
				waitNetworkAnim.start();
				initMapParams();
			}

		});

		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * overridePendingTransition has to follow finish() to replace the default exit animation; flag
	 * chooses the slide-down exit or the search transition pair.
	 */
	private void finshAnimation() {
		finish();
		if (flag) {
			overridePendingTransition(0, R.anim.map_out_from_down);
		} else {
			overridePendingTransition(R.anim.map_up_serach, R.anim.main_search);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int action = event.getAction();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& action == KeyEvent.ACTION_UP) {
			finshAnimation();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Taken in onCreate from the top compound drawable of networkerror_content; the cast requires
	 * the layout to supply an AnimationDrawable there.
	 */
	private AnimationDrawable waitNetworkAnim;

	/**
	 * Runs on window focus because an AnimationDrawable needs an attached window to play. When the
	 * map layout is showing, networkerror_content is absent and the null check skips everything.
	 * While the refresh arrow (a BitmapDrawable) is shown, the text and animation stay untouched.
	 */
	private void initLoadingAnim() {
		final TextView text_network_content = (TextView) findViewById(R.id.networkerror_content);
		if (text_network_content != null) {
			final Drawable drawable = text_network_content
					.getCompoundDrawables()[1];
			if (!(drawable instanceof BitmapDrawable)) {
				text_network_content.setText(R.string.waitForNetwork);
				if (waitNetworkAnim.isRunning()) {
					waitNetworkAnim.stop();
				}
				waitNetworkAnim.start();
			}
		}
	}

	/**
	 * Called twice, once for the error layout in onCreate and again in initView after
	 * setContentView replaces the views, so the buttons get rebound each time. All three route
	 * buttons share one listener that passes the tapped view to SearchButtonProcess.
	 */
	private void initHead() {
		flag = getIntent().getBooleanExtra("flag", false);
		final View img_map_top_back = findViewById(R.id.img_map_top_back);
		mBtnDrive = (TextView) findViewById(R.id.drive);
		mBtnTransit = (TextView) findViewById(R.id.transit);
		mBtnWalk = (TextView) findViewById(R.id.walk);
		final OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchButtonProcess(v);
			}
		};
		mBtnDrive.setOnClickListener(clickListener);
		mBtnTransit.setOnClickListener(clickListener);
		mBtnWalk.setOnClickListener(clickListener);
		img_map_top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finshAnimation();
			}
		});
	}

	/**
	 * Builds the map screen after a successful connectivity check: starts the map manager, adds
	 * the location overlay, wires the zoom and location controls, creates the search and the plan
	 * pager, and finally places the destination marker or closes the activity.
	 */
	private void initView() {

		setContentView(R.layout.map);
		initHead();
		bMapManager = BaiduMapUtil.getMapManager(this);
		bMapManager.start();

		super.initMapActivity(bMapManager);
		mMapView = (MapView) findViewById(R.id.map);
		mMapView.setBuiltInZoomControls(false);

		mMapView.setDrawOverlayWhenZooming(true);
		view_palteview = (ScalePlateView) findViewById(R.id.view_palteview);
		img_drive = (ImageView) findViewById(R.id.img_drive);
		img_transit = (ImageView) findViewById(R.id.img_transit);
		img_walk = (ImageView) findViewById(R.id.img_walk);

		mLocationOverlay = new MyLocationOverlay(getApplicationContext(),
				mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.disableCompass();
		// After the delay, a fix leads to a reverse geocode, whose callback starts the route
		// search; without a fix the map centres on the destination. mSearch is assigned further
		// down in this method, and the 2 s delay lets it be set before this runs.
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				myPt = mLocationOverlay.getMyLocation();
				if (myPt != null) {
					isHaveMyLocation = true;
					mSearch.reverseGeocode(myPt);
				} else {
					mMapView.getController().animateTo(endPoint);
				}
				if (isValidate) {
					if (loadMap.isShowing()) {
						loadMap.dismiss();
					}
				}

			}
		};
		// Gives MyLocationOverlay two seconds to obtain a fix, while the loading dialog is shown.
		handler.postDelayed(runnable, 2000);

		if (isValidate) {
			loadMap.showDialog(LOADINGMAP);
		}

		zoomInView = (ImageView) findViewById(R.id.zoom_in);
		zoomInView.setOnTouchListener(this);
		zoomOutView = (ImageView) findViewById(R.id.zoom_out);
		zoomOutView.setOnTouchListener(this);

		// Pinch and drag zoom bypass zoomIn and zoomOut, so the level is read back from the map
		// here to keep the buttons and scale bar in step.
		mMapView.regMapViewListener(bMapManager, new MKMapViewListener() {
			@Override
			public void onMapMoveFinish() {
				currentZoomLevel = mMapView.getZoomLevel();
				checkZoom();
				restoryZoomView();
			}
		});

		mSearch = new MKSearch();
		initMKSearch();

		pager = (ViewPager) findViewById(R.id.plans);
		planAdapter = new RoutePlanAdapter(this);
		pager.setAdapter(planAdapter);
		// Example: on an 800 px tall display, contentHeight is 266.
		contentHeight = getWindowManager().getDefaultDisplay().getHeight() / 3;

		// Every page swipe redraws the map with the overlays of the plan on the selected page.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				planAdapter.showPlanOverlay(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		View myLocation = findViewById(R.id.myLocation);
		// Recentres on the current fix; if the delayed runnable found none, the first successful
		// tap also starts the reverse geocode and so the route search.
		myLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GeoPoint gp = mLocationOverlay.getMyLocation();
				if (gp != null) {
					myPt = gp;
					mMapView.getController().animateTo(myPt);
					if (!isHaveMyLocation) {
						isHaveMyLocation = true;
						mSearch.reverseGeocode(myPt);
					}
				}
			}
		});

		View targetLocation = findViewById(R.id.target);
		targetLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (endPoint != null) {
					mMapView.getController().animateTo(endPoint);
				}
			}
		});

		// Without exactly two ints there is no destination, so the activity closes at once.
		int[] end = getIntent().getIntArrayExtra("target");
		if (end != null && end.length == 2) {
			endPoint = new GeoPoint(end[0], end[1]);
			targetOverlay = new TargetOverlay();
			mMapView.getOverlays().add(targetOverlay);

		} else {
			finshAnimation();
		}
	}

	/**
	 * The connectivity check runs on a background thread. onPostExecute then builds the map or the
	 * error view on the UI thread. The GPS prompt appears only when no location provider is
	 * available.
	 */
	private void initMapParams() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return NetworkUtil
						.isInternateForBaidu(getApplicationContext());
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					initView();
					if (!LocationRemindeManager.isHaveProvider(mContext)
							&& isValidate && !checkGpsDialog.isShowing()) {
						checkGpsDialog.showDialog(0);
					}
				} else {
					initNetworkErrorView();
				}
			}

		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_network_error);
		mContext = this;
		isValidate = true;
		initHead();
		final TextView text_network_content = (TextView) findViewById(R.id.networkerror_content);
		waitNetworkAnim = (AnimationDrawable) text_network_content
				.getCompoundDrawables()[1];
		// The settings screen opens with request code 0, and onActivityResult checks for a
		// provider again when the user returns.
		checkGpsDialog = new CheckGpsDialog(this, new GoToSettingGps() {

			@Override
			public void settingGps() {
				final Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				try {
					startActivityForResult(intent, 0);
				} catch (final Throwable e) {
					e.printStackTrace();
				}
			}
		}, R.string.map_noGPS_open_GPS);
		initMapParams();
		loadMap = new LoadingDialog(mContext);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			initLoadingAnim();
		}
	}

	/**
	 * Maps each zoom level 3..18 to a round distance label and its width in pixels. Example: at
	 * level 14 the label is "1" plus the km string, and the width is metersToEquatorPixels(1000).
	 * Any other level leaves the width 0 and the text empty.
	 */
	private void changeScalePlate() {
		final StringBuilder text = new StringBuilder();
		float width = 0;
		switch (currentZoomLevel) {
		case 3:
			text.append("2000").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(2000000);
			break;
		case 4:
			text.append("1000").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(1000000);
			break;
		case 5:
			text.append("500").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(500000);
			break;
		case 6:
			text.append("200").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(200000);
			break;
		case 7:
			text.append("100").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(100000);
			break;
		case 8:
			text.append("50").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(50000);
			break;
		case 9:
			text.append("25").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(25000);
			break;
		case 10:
			text.append("20").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(20000);
			break;
		case 11:
			text.append("10").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(10000);
			break;
		case 12:
			text.append("5").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(5000);
			break;
		case 13:
			text.append("2").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(2000);
			break;
		case 14:
			text.append("1").append(getString(R.string.km));
			width = mMapView.getProjection().metersToEquatorPixels(1000);
			break;
		case 15:
			text.append("500").append(getString(R.string.m));
			width = mMapView.getProjection().metersToEquatorPixels(500);
			break;
		case 16:
			text.append("200").append(getString(R.string.m));
			width = mMapView.getProjection().metersToEquatorPixels(200);
			break;
		case 17:
			text.append("100").append(getString(R.string.m));
			width = mMapView.getProjection().metersToEquatorPixels(100);
			break;
		case 18:
			text.append("50").append(getString(R.string.m));
			width = mMapView.getProjection().metersToEquatorPixels(50);
			break;
		}
		view_palteview.setPlateParams(width, text.toString());

	}

	/**
	 * A single NullRoute page is shown first, so the pager shows a blank page while the
	 * asynchronous search runs. Results arrive in the MKSearchListener set up in initMKSearch. A
	 * failed search leaves that blank page in place.
	 */
	void searchRoute(RouteType type) {
		final List<Object> nullPlans = new ArrayList<Object>();
		nullPlans.add(new NullRoute());
		planAdapter.setPlans(nullPlans);
		currentRouteType = type;
		final MKPlanNode stNode = new MKPlanNode();
		stNode.pt = myPt;
		final MKPlanNode enNode = new MKPlanNode();
		enNode.pt = endPoint;
		if (type == RouteType.Driving) {
			mSearch.drivingSearch(null, stNode, null, enNode);
		} else if (type == RouteType.Transit) {
			mSearch.transitSearch(myCity, stNode, enNode);
		} else if (type == RouteType.Walking) {
			mSearch.walkingSearch(null, stNode, null, enNode);
		}
	}

	/**
	 * Only greys out a button at a limit; restoryZoomView re-enables them. The scale bar is
	 * recomputed on every call.
	 */
	private void checkZoom() {
		if (currentZoomLevel == 3) {
			zoomOutView.setImageResource(R.drawable.common_ugc_map_minus_disable);
		}

		if (currentZoomLevel == 18) {
			zoomInView.setImageResource(R.drawable.common_ugc_map_add_disable);
		}
		changeScalePlate();
	}

	/**
	 * Sets the normal images back on any button that is not at its limit, undoing both the
	 * disabled and the pressed-disabled images.
	 */
	private void restoryZoomView() {
		if (currentZoomLevel > 3) {
			zoomOutView.setImageResource(R.drawable.common_ugc_map_minus);
		}
		if (currentZoomLevel < 18) {
			zoomInView.setImageResource(R.drawable.common_ugc_map_add);
		}
	}

	/**
	 * Returns whether a step happened. The pressed image stays until ACTION_UP calls
	 * restoryZoomView.
	 */
	private boolean zoomIn() {
		final boolean dealed = currentZoomLevel < 18;
		if (dealed) {
			zoomInView
					.setImageResource(R.drawable.common_ugc_map_add_pressed_disable);
			currentZoomLevel += 1;
			mMapView.getController().setZoom(currentZoomLevel);
			checkZoom();
		}
		return dealed;
	}

	private boolean zoomOut() {
		final boolean dealed = currentZoomLevel > 3;
		if (dealed) {
			zoomOutView
					.setImageResource(R.drawable.common_ugc_map_minus_pressed_disable);
			currentZoomLevel -= 1;
			mMapView.getController().setZoom(currentZoomLevel);
			checkZoom();
		}
		return dealed;
	}

	private int repeat = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final boolean isZoomIn = v.getId() == R.id.zoom_in;
		final int action = event.getAction();
		boolean dealed = true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (isZoomIn) {
				zoomIn();
			} else {
				zoomOut();
			}
			repeat = 1;
			break;
		case MotionEvent.ACTION_UP:
			repeat = 0;
			restoryZoomView();
			break;
		case MotionEvent.ACTION_MOVE:
			// keep zooming every tenth move event while the button is held
			if (repeat > 0) {
				repeat += 1;
				if (repeat % 10 == 0) {
					if (isZoomIn) {
						zoomIn();
					} else {
						zoomOut();
					}
				}
			}
			break;
		}
		return dealed;
	}

	/**
	 * The enable and disable pairs below swap each route button between a selected look (white
	 * text, selected icon, top marker) and a normal look.
	 */
	private void enableDrive() {
		mBtnDrive.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.public_route_choice_bus_sel, 0, 0, 0);
		mBtnDrive.setTextColor(getResources().getColor(R.color.white));
		img_drive.setBackgroundResource(R.drawable.item_top_signs);
	}

	private void disableDrive() {
		mBtnDrive.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.public_route_choice_bus, 0, 0, 0);
		mBtnDrive.setTextColor(getResources().getColor(R.color.public_color));
		img_drive.setBackgroundResource(R.drawable.public_head_choice_background);
	}

	private void enableTransit() {
		mBtnTransit.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.public_route_choice_oil_sel, 0, 0, 0);
		mBtnTransit.setTextColor(getResources().getColor(R.color.white));
		img_transit.setBackgroundResource(R.drawable.item_top_signs);
	}

	private void disableTransit() {
		mBtnTransit.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.public_route_choice_oil, 0, 0, 0);
		mBtnTransit.setTextColor(getResources().getColor(R.color.public_color));
		img_transit.setBackgroundResource(R.drawable.public_head_choice_background);
	}

	private void enableWalk() {
		mBtnWalk.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.public_route_choice_walk_sel, 0, 0, 0);
		mBtnWalk.setTextColor(getResources().getColor(R.color.white));
		img_walk.setBackgroundResource(R.drawable.item_top_signs);
	}

	private void disableWalk() {
		mBtnWalk.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.public_route_choice_walk, 0, 0, 0);
		mBtnWalk.setTextColor(getResources().getColor(R.color.public_color));
		img_walk.setBackgroundResource(R.drawable.public_head_choice_background);
	}

	/**
	 * Ignores taps before initView has created the adapter or before a location is known.
	 * Otherwise it highlights the tapped mode, resets the other two, starts the search and logs an
	 * event through FlurryUtil.
	 */
	void SearchButtonProcess(View v) {
		if (planAdapter == null) {
			return;
		}
		if (myPt == null) {
			return;
		}
		if (mBtnDrive.equals(v)) {
			enableDrive();
			disableTransit();
			disableWalk();
			searchRoute(RouteType.Driving);
			FlurryUtil.onEvent(mContext, "MapRoute_ClickDrivingBtn", null);
		} else if (mBtnTransit.equals(v)) {
			enableTransit();
			disableDrive();
			disableWalk();
			searchRoute(RouteType.Transit);
			FlurryUtil.onEvent(mContext, "MapRoute_ClickTransferBtn", null);
		} else if (mBtnWalk.equals(v)) {
			enableWalk();
			disableDrive();
			disableTransit();
			searchRoute(RouteType.Walking);
			FlurryUtil.onEvent(mContext, "MapRoute_ClickWalkingBtn", null);
		}

	}

	@Override
	protected void onDestroy() {
		if (mLocationOverlay != null) {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		}
		isValidate = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (bMapManager != null) {
			bMapManager.stop();
		}
		if (mLocationOverlay != null) {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		}
		FlurryUtil.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (bMapManager != null) {
			bMapManager.start();
		}
		if (mLocationOverlay != null) {
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		}
		FlurryUtil.onResume(this);
		super.onResume();
	}

	/**
	 * An MKRoutePlan gives one RouteOverlay per route. A transit plan gives one TransitOverlay per
	 * route, each holding the whole plan. Any other object, such as NullRoute, gives an empty
	 * list.
	 */
	private List<Overlay> createRouteOverlay(Object object) {
		final List<Overlay> routeOverlayList = new ArrayList<Overlay>();
		if (object instanceof MKRoutePlan) {
			final MKRoutePlan plan = (MKRoutePlan) object;
			final int count = plan.getNumRoutes();
			for (int i = 0; i < count; i++) {
				final RouteOverlay routeOverlay = new RouteOverlay(this,
						mMapView);
				routeOverlay.setData(plan.getRoute(i));
				routeOverlayList.add(routeOverlay);
			}
		} else if (object instanceof MKTransitRoutePlan) {
			final MKTransitRoutePlan plan = (MKTransitRoutePlan) object;
			final int count = plan.getNumRoute();
			for (int i = 0; i < count; i++) {
				final TransitOverlay overlay = new TransitOverlay(this, mMapView);
				overlay.setData(plan);
				routeOverlayList.add(overlay);
			}
		}
		return routeOverlayList;
	}

	/**
	 * Removing the previous set before adding the new one stops overlays from piling up as pages
	 * change; invalidate forces the map to redraw.
	 */
	private void setOverlay(List<Overlay> overlays) {
		if (currentOverlays != null) {
			for (final Overlay overlay : currentOverlays) {
				mMapView.getOverlays().remove(overlay);
			}
			currentOverlays.clear();
		} else {
			currentOverlays = new ArrayList<Overlay>();
		}
		currentOverlays.addAll(overlays);
		for (final Overlay overlay : currentOverlays) {
			mMapView.getOverlays().add(overlay);
		}
		mMapView.invalidate();
	}

	/**
	 * All three route callbacks follow the same pattern. On a nonzero error code or null result
	 * they return and leave the NullRoute page. Otherwise they copy every plan into the pager and
	 * make it visible.
	 */
	private void initMKSearch() {
		mSearch.init(bMapManager, new MKSearchListener() {

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result,
					int iError) {
				if (iError != 0 || result == null) {
					return;
				}
				final List<Object> plans = new ArrayList<Object>();
				final int count = result.getNumPlan();
				for (int i = 0; i < count; i++) {
					final MKRoutePlan plan = result.getPlan(i);
					plans.add(plan);
				}
				planAdapter.setPlans(plans);
				pager.setVisibility(View.VISIBLE);
			}

			@Override
			public void onGetTransitRouteResult(
					MKTransitRouteResult routeResult, int iError) {
				if (iError != 0 || routeResult == null) {
					return;
				}
				final List<Object> plans = new ArrayList<Object>();
				final int count = routeResult.getNumPlan();
				for (int i = 0; i < count; i++) {
					final MKTransitRoutePlan plan = routeResult.getPlan(i);
					plans.add(plan);
				}
				planAdapter.setPlans(plans);
				pager.setVisibility(View.VISIBLE);
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0,
					int arg1) {

			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result,
					int iError) {
				if (iError != 0 || result == null) {
					return;
				}
				final List<Object> plans = new ArrayList<Object>();
				final int count = result.getNumPlan();
				for (int i = 0; i < count; i++) {
					final MKRoutePlan plan = result.getPlan(i);
					plans.add(plan);
				}
				planAdapter.setPlans(plans);
				pager.setVisibility(View.VISIBLE);
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo addrInfo, int iError) {
				if (iError != 0 || addrInfo == null) {
					return;
				}
				if (addrInfo.addressComponents != null) {
					myCity = addrInfo.addressComponents.city;
					mBtnDrive
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.public_route_choice_bus_sel, 0,
									0, 0);
					searchRoute(currentRouteType);
					initZoom();
				}
			}
		});
	}

	/**
	 * Centres on the midpoint of the two points and projects both to pixels. It then asks getZoom
	 * for a level per axis, keeping 120 px of height free, and applies the smaller so that both
	 * axes fit. Example: latitudes 30,000,000 and 31,000,000 E6 give a centre latitude of
	 * 30,500,000.
	 */
	private void initZoom() {

		final Point p1 = new Point();
		final Point p2 = new Point();
		try {
			final GeoPoint myPoint = myPt;
			GeoPoint center = new GeoPoint(
					(myPoint.getLatitudeE6() + endPoint.getLatitudeE6()) / 2,
					(myPoint.getLongitudeE6() + endPoint.getLongitudeE6()) / 2);
			mMapView.getController().animateTo(center);
			currentZoomLevel = mMapView.getZoomLevel();

			Projection pro = mMapView.getProjection();
			pro.toPixels(myPoint, p1);
			pro.toPixels(endPoint, p2);
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}

		final int width = getWindowManager().getDefaultDisplay().getWidth();
		final int height = getWindowManager().getDefaultDisplay().getHeight() - 120;
		final int zoomX = getZoom(Math.abs(p2.x - p1.x), width);
		final int zoomY = getZoom(Math.abs(p2.y - p1.y), height);

		if (zoomX > zoomY) {
			currentZoomLevel = zoomY;
			mMapView.getController().setZoom(zoomY);
		} else {
			currentZoomLevel = zoomX;
			mMapView.getController().setZoom(zoomX);
		}
	}

	// Finds the zoom level (3..18) at which a pixel distance fits into the given screen size
	private int getZoom(int delta, int pix) {
		// Each level halves or doubles pixel distance. Example for a large span: delta 1500, pix
		// 720, level 12 gives 1500, then 750 after halving, then 375 < 720 at l=10, so the result
		// is 10. Example for a small span: delta 200, pix 720, level 12 doubles to 400 at l=12; at
		// l=13, 800 > 720, so the result is 13.
		int zoom = 0;
		if (delta >= pix) {
			zoom = 3;
			for (int l = currentZoomLevel; l > 3; l--) {
				if (delta < pix) {
					zoom = l;
					break;
				}
				delta /= 2;
			}
		} else {
			zoom = 18;
			for (int l = currentZoomLevel; l < 18; l++) {
				if (delta * 2 > pix) {
					zoom = l;
					break;
				}
				delta *= 2;
			}
		}
		return zoom;
	}

	/**
	 * One list row. Type 2 marks a walking leg; any other value is an MKLine type, which getView
	 * shows as a bus for 0 and a subway otherwise.
	 */
	private class RouteContent {
		public int type;
		public String content = "";
	}

	/**
	 * Rows for one pager page. An MKRoutePlan gives a single row of all step texts, a transit plan
	 * gives the rows built in the constructor, and any other object gives none.
	 */
	private class RoutePlanListAdapter extends BaseAdapter {

		private Object plan;
		private LayoutInflater inflater;
		private List<RouteContent> routes;

		public RoutePlanListAdapter(Object plan) {
			this.plan = plan;
			if (plan instanceof MKTransitRoutePlan) {
				routes = new ArrayList<RouteContent>();
				final String to_dest = getResources().getString(
						R.string.to_dest);
				final String walk = getResources().getString(R.string.walk);
				final String meter = getResources().getString(R.string.m);
				final String station = getResources().getString(R.string.to_station);
				final String by = getResources().getString(R.string.by);
				final String to = getResources().getString(R.string.to);
				final MKTransitRoutePlan p = (MKTransitRoutePlan) plan;
				final int lineCount = p.getNumLines();
				final int routeCount = p.getNumRoute();
				// runs until there is no further line; the last walk leads to the destination
				for (int i = 0, j = 0; ; i++, j++) {
					MKLine line = null;
					MKRoute route = null;
					if (j < routeCount) {
						route = p.getRoute(j);
					}
					if (i < lineCount) {
						line = p.getLine(i);
					}

					final RouteContent rc = new RouteContent();
					final RouteContent rc2 = new RouteContent();
					// Walking legs of zero distance get no row.
					if (route != null && route.getDistance() > 0) {
						rc.type = 2;
						rc.content = new StringBuilder(walk).append(
								route.getDistance()).append(meter).toString();
						routes.add(rc);
					}
					if (line == null) {
						rc.content += to_dest;
						break;
					}
					final MKPoiInfo on = line.getGetOnStop();
					final MKPoiInfo off = line.getGetOffStop();
					rc2.type = line.getType();
					rc.content += to + on.name;
					// Adds the station suffix only when the stop name does not already end with
					// it, so it never appears twice.
					if (!rc.content.endsWith(station)) {
						rc.content += station;
					}
					rc2.content = new StringBuilder(by)
							.append(line.getTitle()).append(to).append(
									off.name).toString();
					if (!rc2.content.endsWith(station)) {
						rc2.content += station;
					}
					routes.add(rc2);
				}
			}
			inflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {

			if (plan instanceof MKRoutePlan) {
				return 1;
			}
			if (plan instanceof MKTransitRoutePlan) {
				return routes.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are. Transit rows always set their icon again,
			// while driving and walking rows set no icon.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = (TextView) inflater.inflate(
						R.layout.plan_driving_list_item, null);
			}
			if (plan instanceof MKRoutePlan) {
				tv.setText(getPlanName(plan));
			} else if (plan instanceof MKTransitRoutePlan) {
				final RouteContent content = routes.get(position);
				if (content.type == 2) {
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.public_route, 0, 0, 0);
				} else if (content.type == 0) {
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.public_route_bus, 0, 0, 0);
				} else {
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.public_route_subway, 0, 0, 0);
				}
				tv.setText(content.content);
			}
			return tv;
		}

		/**
		 * Joins the step texts with newlines across all routes, leaving out each route's last step
		 * because the loop stops at steps - 1.
		 */
		private String getPlanName(Object plan) {
			final StringBuilder sb = new StringBuilder();
			if (plan instanceof MKRoutePlan) {
				final MKRoutePlan p = (MKRoutePlan) plan;
				final int routeCount = p.getNumRoutes();
				for (int i = 0; i < routeCount; i++) {
					final MKRoute route = p.getRoute(i);
					final int steps = route.getNumSteps();
					for (int j = 0; j < steps - 1; j++) {
						final MKStep step = route.getStep(j);
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(step.getContent());
					}
				}
			}
			return sb.toString();
		}

	}

	/**
	 * One page per plan. The plan object itself is the page key, and mViews maps it to its
	 * inflated view for isViewFromObject and destroyItem.
	 */
	private class RoutePlanAdapter extends PagerAdapter {

		private List<Object> mPlans = new ArrayList<Object>();
		private LayoutInflater mLi;
		private Map<Object, View> mViews = new HashMap<Object, View>();
		private Context context;

		public RoutePlanAdapter(Context context) {

			mLi = LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * After notifyDataSetChanged, getItemPosition returns POSITION_NONE for plans that were
		 * replaced, so the pager rebuilds those pages. The first plan's overlay is shown at once.
		 */
		public void setPlans(List<Object> plans) {
			try {
				mPlans.clear();
				mPlans.addAll(plans);
				notifyDataSetChanged();
				showPlanOverlay(0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * The destination marker is removed for good on the first call. A NullRoute page leaves
		 * the earlier route overlays on the map until the new results arrive.
		 */
		public void showPlanOverlay(int position) {

			if (targetOverlay != null) {
				synchronized (targetOverlay) {
					mMapView.getOverlays().remove(targetOverlay);
				}
				targetOverlay = null;
			}

			if (position < mPlans.size()) {
				final Object plan = mPlans.get(position);
				if (!(plan instanceof NullRoute)) {
					final List<Overlay> overlays = createRouteOverlay(plan);
					setOverlay(overlays);
				}
			}
		}

		@Override
		public int getItemPosition(Object object) {
			return mPlans.contains(object) ? POSITION_UNCHANGED
					: POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mPlans.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {

			final View viewForPage = mViews.get(obj);
			if (mPlans.contains(obj) && viewForPage != null
					&& v.equals(viewForPage)) {
				return true;
			}
			return false;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			final View view = mViews.get(object);
			if (view != null) {
				container.removeView(view);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Object object = mPlans.get(position);
			final View view = mLi.inflate(R.layout.plan_content, null);
			final TextView title = (TextView) view
					.findViewById(R.id.route_title);
			final ListView list = (ListView) view
					.findViewById(R.id.route_content);

			final LayoutParams layoutParams = list.getLayoutParams();
			layoutParams.height = contentHeight - UnitUtil.dip2px(context, 50.0F);
			list.setLayoutParams(layoutParams);

			if (object instanceof NullRoute) {
				title.setText("");
			} else {
				title.setText(getPlanTitle(position));
			}
			final RoutePlanListAdapter rpa = new RoutePlanListAdapter(object);
			list.setAdapter(rpa);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final ImageView iv = (ImageView) v
							.findViewById(R.id.route_title_img);
					if (pager.getTag() != null
							&& pager.getTag().equals(Boolean.TRUE)) {
						iv.setImageResource(R.drawable.arrow_up);
						pager.setTag(Boolean.FALSE);
						final LayoutParams layoutParams = pager
								.getLayoutParams();
						layoutParams.height = UnitUtil.dip2px(context, 50.0F);
						pager.setLayoutParams(layoutParams);
					} else {
						iv.setImageResource(R.drawable.arrow_up);
						pager.setTag(Boolean.TRUE);
						final LayoutParams layoutParams = pager
								.getLayoutParams();
						layoutParams.height = contentHeight;
						pager.setLayoutParams(layoutParams);
					}
					FlurryUtil.onEvent(mContext, "MapRoute_ClickShowRouteDetailed", null);
				}
			});
			container.addView(view);
			mViews.put(object, view);
			return object;
		}

		/**
		 * Formats routeInfo with the 1-based index, the plan count and the distance in km.
		 * Example: plan 2 of 3 at 12,500 m gives the arguments 2, 3 and 12.5.
		 */
		private String getPlanTitle(int position) {
			String result = "";
			final Object plan = mPlans.get(position);
			final String routeInfo = getResources().getString(
					R.string.routeInfo);
			final int count = mPlans.size();
			if (plan instanceof MKTransitRoutePlan) {
				final MKTransitRoutePlan p = (MKTransitRoutePlan) plan;
				result = String.format(routeInfo, position + 1, count, p
						.getDistance() / 1000D);
			} else if (plan instanceof MKRoutePlan) {
				final MKRoutePlan p = (MKRoutePlan) plan;
				result = String.format(routeInfo, position + 1, count, p
						.getDistance() / 1000D);
			}
			return result;
		}

	}

	/**
	 * Draws the marker with its bottom centre on endPoint. The bitmap is decoded on the first draw
	 * and kept for later ones.
	 */
	private class TargetOverlay extends Overlay {

		private Bitmap bitmap = null;

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.common_map_location_mine);
			}
			final Point p = new Point();
			mapView.getProjection().toPixels(endPoint, p);

			final Paint paint = new Paint();
			canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2, p.y
					- bitmap.getHeight(), paint);
		}

	}

	/**
	 * Placeholder plan for a search in progress: it gets no overlay and no title, and it has no
	 * list rows.
	 */
	private class NullRoute {

	}

	private enum RouteType {
		Driving, Transit, Walking
	};

	private CheckGpsDialog checkGpsDialog;

	/**
	 * Callback that CheckGpsDialog calls when the user chooses to open the location settings.
	 */
	public interface GoToSettingGps {
		public void settingGps();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (LocationRemindeManager.isHaveProvider(mContext)) {
				refreshData();
			} else if (isValidate && !checkGpsDialog.isShowing()) {
				checkGpsDialog.showDialog(0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Same steps as the my-location button, so a fix obtained after enabling GPS can still start
	 * the first route search.
	 */
	private void refreshData() {
		GeoPoint gp = mLocationOverlay.getMyLocation();
		if (gp != null) {
			myPt = gp;
			mMapView.getController().animateTo(myPt);
			if (!isHaveMyLocation) {
				isHaveMyLocation = true;
				mSearch.reverseGeocode(myPt);
			}
		}
	}
}
