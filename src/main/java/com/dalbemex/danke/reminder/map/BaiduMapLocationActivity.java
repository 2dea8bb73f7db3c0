/*
 * Lets the user pick a location for a saved Task on a Baidu map, then writes the place text,
 * coordinates and location-reminder settings back to that Task. onCreate shows a loading layout,
 * reads the intent extras and checks the network in the background; on success initMapView swaps
 * in the map layout, otherwise an error view offers a retry. The user moves the target point by
 * POI search (typed or spoken, paged into a list), long-press, dragging the pin overlay or the
 * return-to-my-location button. Each move goes through changePoint, which updates movedGeoPoint
 * and clears lastAddr, and starts a reverse geocode whose answer refills lastAddr and the address
 * label. saveLocation, run from the back key or the home button, waits briefly for lastAddr,
 * stores the result through TaskService and closes the screen.
 */
package com.dalbemex.danke.reminder.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.GuideActivity;
import com.dalbemex.danke.reminder.adapter.SearchplaceAdapter;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.dialog.DalbemexRecognizer;
import com.dalbemex.danke.reminder.dialog.DalbemexRecognizer.IDalbemexRecognizerListener;
import com.dalbemex.danke.reminder.dialog.DalbemexRecognizer.RecognizeType;
import com.dalbemex.danke.reminder.dialog.CheckGpsDialog;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.receiver.LocationRemindeManager;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.BaiduMapWrapper;
import com.dalbemex.danke.reminder.ui.ScalePlateView;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.NetworkUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.ViewUtil;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also acts as the touch listener for both zoom buttons; onTouch tells them apart by view id.
 */
public class BaiduMapLocationActivity extends MapActivity implements
		OnTouchListener {

	/**
	 * Picked at random once per class load, so its value differs from run to run.
	 */
	public static final int MyResultCode = Math.abs(new Random().nextInt());
	private Context mContext;
	private LayoutInflater mInflater;
	private MapView mMapView = null;
	private MyLocationOverlay mLocationOverlay = null;
	private BMapManager bMapManager;
	private MKSearch search;
	private View map_content, more, loadingView;
	private View loadinglayout;

	private RelativeLayout rlayout_location;
	private ImageView img_place_lication;
	private LinearLayout layout_place;
	private TextView targetTextView;
	/**
	 * Mirrors the map's zoom level; zoomIn and zoomOut keep it within 3..18.
	 */
	private int currentZoomLevel;
	private TaskService taskService;
	/**
	 * Pager for the current POI search; it is replaced on each new search and set to null when a
	 * search is cancelled.
	 */
	private BaiduMapUtil.SearchHandler handler;
	private String mSearchText;
	private TextView text_map_init_view, textLocation;
	private ListView listview;
	private SearchplaceAdapter adapter;
	private ScalePlateView view_palteview;
	private CheckGpsDialog checkGpsDialog;
	private LoadingDialog loadMap;
	private AnimationDrawable waitNetworkAnim;
	/**
	 * True from initParams until onDestroy; delayed callbacks check it before they open dialogs.
	 */
	private boolean isValidate;
	private ProgressDialog dialog;
	private String mTargetStr;
	private View moveCurrentLocation;
	/**
	 * isHasFocus is set on the first window focus, isShowLocationText once an address label has
	 * been shown, and isShowTag while the search bar is visible.
	 */
	private boolean isHasFocus = false, isShowLocationText = false,
			isShowTag = false;
	private EditText edit_top_content;
	private ImageView img_button_top_search_bg, img_button_top_search;
	private View checkLocationReminde;
	private TextView textLocationRemindeTime;
	/**
	 * lrTime is -1 when the location reminder is off, otherwise a time in milliseconds; mId is the
	 * id of the Task being edited.
	 */
	private long lrTime, mId;
	private boolean locationReminde;
	/**
	 * Latest reverse-geocode answer; changePoint resets it to null so that saveLocation waits for
	 * a fresh one.
	 */
	private MKAddrInfo lastAddr;
	private BaiduMapUtil.SearchTargetCallback callback;
	/**
	 * Target as {latitudeE6, longitudeE6}; it comes from the intent, a search hit or the first
	 * location fix.
	 */
	private int[] mTargets;
	private ImageView zoomInView, zoomOutView;
	/**
	 * Counts MOVE events while a zoom button is held; 0 means no press is active.
	 */
	private int repeat = 0;
	/**
	 * endPoint is the point the map was last centred on by setMapValues; movedGeoPoint is where
	 * the user has put the pin since then.
	 */
	private GeoPoint endPoint = null;
	private GeoPoint movedGeoPoint = null;
	/**
	 * Set while the search bar's hide animation runs, so a second back press or tap cannot start
	 * it again.
	 */
	private boolean isAnimation = false;
	/**
	 * Place text taken from the intent or a search hit; saveLocation falls back to it when no
	 * geocode answer arrives.
	 */
	private String initAddrInfo;

	/**
	 * Binds the header views of whichever layout is current. It is called with false for the
	 * loading layout, where only the home button is wired, and with true after initMapView swaps
	 * layouts, because setContentView replaces every view.
	 */
	private void initHead(boolean isHasSearchBtn) {
		View img_more_go_home = findViewById(R.id.img_more_go_home);
		View img_edit_voice = findViewById(R.id.img_edit_voice);
		img_button_top_search = (ImageView) findViewById(R.id.img_button_top_search);
		img_button_top_search_bg = (ImageView) findViewById(R.id.img_button_top_search_bg);
		edit_top_content = (EditText) findViewById(R.id.edit_top_content);
		// Carries any text typed on the loading screen into the new layout's search box.
		edit_top_content.setText(mSearchText);
		View img_top_search = findViewById(R.id.img_top_search);
		img_more_go_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The home button saves the chosen place and closes the screen, the same as the
				// back key.
				saveLocation();
			}
		});
		if (isHasSearchBtn) {
			img_edit_voice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryUtil.onEvent(mContext,
							"LocationSetting_ClickSearchVoiceBtn", null);
					DalbemexRecognizer.showRecogizerDialog(mContext,
							RecognizeType.poi,
							new IDalbemexRecognizerListener() {
								// Kept across onResults calls within one recognizer session, so
								// text from several result callbacks accumulates.
								StringBuilder sb = new StringBuilder();

								@Override
								public void onResults(
										ArrayList<RecognizerResult> resultList,
										boolean flag) {
									if (resultList.size() > 0) {
										// The break means only the first result item is used; an
										// item with null text adds nothing but still ends the
										// loop.
										for (RecognizerResult recognizerResult : resultList) {
											if (recognizerResult.text != null)
												sb.append(recognizerResult.text
														.replaceAll("\u00a1\u00a3", ""));
											break;
										}
										edit_top_content.setText(sb.toString());
										searchPlacle();
									}
								}

								@Override
								public void onCancle() {

								}

								@Override
								public boolean onEnd(SpeechError error) {
									return true;
								}
							});
				}
			});
			img_top_search.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryUtil.onEvent(mContext,
							"LocationSetting_ClickSearchBtn", null);
					searchPlacle();
				}
			});
			img_button_top_search.setOnClickListener(new OnClickListener() {
				Animation showAnim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.down_fade_in),
						hideAnim = AnimationUtils.loadAnimation(
								getApplicationContext(),
								R.anim.down_fade_out);
				View layout_search_bar = findViewById(R.id.layout_search_bar);

				@Override
				public void onClick(View v) {
					FlurryUtil.onEvent(mContext,
							"LocationSetting_ClickBarSearchBtn", null);
					// The button's tag records whether the search bar is open; null on the first
					// tap counts as closed.
					Boolean tag = (Boolean) v.getTag();
					if (tag != null && tag) {
						v.setTag(false);
						img_button_top_search_bg
								.setBackgroundResource(R.drawable.move_search_bg);
						// The listener is attached before the animation starts, so the bar is set
						// to GONE only once the fade-out has finished.
						hideAnim.setAnimationListener(new MyAnimationListener(
								new EndAnimCallback() {
									@Override
									public void onEnd() {
										layout_search_bar
												.setVisibility(View.GONE);
										isShowTag = false;
									}
								}));
						layout_search_bar.startAnimation(hideAnim);
					} else {
						v.setTag(true);
						img_button_top_search_bg
								.setBackgroundResource(R.drawable.move_search_bg2);
						layout_search_bar.setVisibility(View.VISIBLE);
						layout_search_bar.startAnimation(showAnim);
						isShowTag = true;
					}

				}

			});
		}
	}

	private void finshAnimation() {
		finish();
		overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
	}

	/**
	 * Empty input only shakes the text box. Otherwise the screen switches from the map to the
	 * result list, clears old rows and the footer, shows the progress dialog, and stops any
	 * earlier search so its late results cannot mix into the new list.
	 */
	private void searchPlacle() {
		String content = edit_top_content.getText().toString();
		if (content.equals("")) {
			Animation shake = AnimationUtils.loadAnimation(mContext,
					R.anim.shake);
			edit_top_content.startAnimation(shake);
		} else {
			InputMethodManagerUtil.showSoftInput(mContext, edit_top_content);
			map_content = findViewById(R.id.map_content);
			text_map_init_view = (TextView) findViewById(R.id.text_map_init_view);
			if (text_map_init_view != null)
				text_map_init_view.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			map_content.setVisibility(View.GONE);
			adapter.setDataList(null);
			listview.removeFooterView(loadingView);
			createProgressDialog();
			if (handler != null) {
				handler.stopCallback();
				handler = null;
			}
			handler = BaiduMapUtil
					.createSearchHandler(mContext, content, callback);
		}
	}

	/**
	 * Creates a dialog only when none is showing. Cancelling it stops the running search, and a
	 * 10-second timer cancels it if nothing dismissed it first. For example, results that arrive
	 * after 3 s dismiss it, onDismiss sets the flag, and the timer then does nothing at the
	 * 10-second mark.
	 */
	private void createProgressDialog() {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getResources().getString(R.string.searching));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (handler != null) {
						handler.stopCallback();
						handler = null;
					}
				}
			});
			// One flag per dialog, so the timer only ever looks at the dialog it was started with.
			final AtomicBoolean flag = new AtomicBoolean(false);
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					flag.set(true);
				}
			});
			dialog.show();
			// 控制dialog的显示时间
			AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(Void result) {
					if (!flag.get()) {
						// cancel() also fires the cancel listener above, which stops the search
						// that timed out.
						if (dialog != null)
							dialog.cancel();
					}
				};
			};
			async.execute();
		}
	}

	/**
	 * Shows the offline message with a retry control; retry swaps in the loading animation and
	 * runs the network check again through initMapParams.
	 */
	private void initNetworkErrorView() {
		final TextView networkerror_content = (TextView) findViewById(R.id.networkerror_content);
		networkerror_content.setVisibility(View.VISIBLE);
		networkerror_content.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.air, 0, 0);
		networkerror_content.setText(R.string.check_network);
		View refush = findViewById(R.id.networkerror_refush);
		View layout = findViewById(R.id.networkerror_layout);
		refush.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				networkerror_content.setText(R.string.loading);
				networkerror_content.setCompoundDrawablesWithIntrinsicBounds(
						null, waitNetworkAnim, null, null);
				// Stopping first makes the frame animation restart from its first frame if it was
				// already running.
				if (waitNetworkAnim.isRunning())
					waitNetworkAnim.stop();
				waitNetworkAnim.start();
				initMapParams();
			}
		});
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns 00:00:00 of the day four days after today; for example, a call on the 10th at 15:20
	 * gives the 14th at midnight.
	 */
	private long createLrTime() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 4);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Returns an empty string while lrTime is not positive; otherwise it formats the date with the
	 * localized year, month and day suffixes and places it in the location_date_tips text.
	 */
	private String getLocationLrtimeStr() {
		String str = "";
		if (lrTime > 0) {
			SimpleDateFormat allSDF = new SimpleDateFormat("yyyy"
					+ mContext.getString(R.string.task_date_formatter_year)
					+ "MM"
					+ mContext.getString(R.string.task_date_formatter_month)
					+ "dd"
					+ mContext.getString(R.string.task_date_formatter_day));
			str = getString(R.string.location_date_tips,
					allSDF.format(new Date(lrTime)));
		}
		return str;
	}

	/**
	 * Only the release of the back key is handled here, and it is consumed. If the search bar is
	 * open and not already hiding, it is hidden; in every other case, including while it is
	 * hiding, the place is saved and the screen closes. All other events go to the default
	 * dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (isShowTag && !isAnimation) {
				img_button_top_search.setTag(false);
				img_button_top_search
						.setBackgroundResource(R.drawable.search_btn);
				Animation hideAnim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.down_fade_out);
				View layout_search_bar = findViewById(R.id.layout_search_bar);
				isAnimation = true;
				img_button_top_search_bg
						.setBackgroundResource(R.drawable.move_search_bg);
				hideAnim.setAnimationListener(new MyAnimationListener(
						new EndAnimCallback() {
							@Override
							public void onEnd() {
								layout_search_bar.setVisibility(View.GONE);
								isShowTag = false;
								isAnimation = false;
							}
						}));
				layout_search_bar.startAnimation(hideAnim);
			} else {
				saveLocation();
			}
		} else
			result = super.dispatchKeyEvent(event);
		return result;
	}

	/**
	 * The check view's Boolean tag is the on/off state that saveLocation later stores as
	 * task.locationReminde, so it must be set on every path. The rest swaps which reminder layouts
	 * are visible.
	 */
	private void changeLocationReminde(boolean checked) {
		if (checked) {
			checkLocationReminde.setTag(true);
			checkLocationReminde.setBackgroundResource(R.drawable.greenslected);
			textLocationRemindeTime.setText(getLocationLrtimeStr());
			findViewById(R.id.location_gps_layout).setVisibility(View.GONE);
			findViewById(R.id.location_gps_on_layout)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.location_gps_on_title).setVisibility(
					View.VISIBLE);
			findViewById(R.id.location_off_state).setVisibility(View.GONE);
		} else {
			checkLocationReminde.setTag(false);
			checkLocationReminde.setBackgroundResource(R.drawable.greyslected);
			textLocationRemindeTime
					.setText(R.string.location_finish_reminder_summer);
			findViewById(R.id.location_gps_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.location_gps_on_layout).setVisibility(View.GONE);
			findViewById(R.id.location_gps_on_title).setVisibility(View.GONE);
			findViewById(R.id.location_off_state).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the loading layout with the map layout and rebinds every view, then starts the map
	 * manager, search, overlays and listeners. With targets from the intent the map is filled in
	 * at once; otherwise it waits 2 s for the first location fix.
	 */
	private void initMapView() {
		this.setContentView(R.layout.baidumaplocation2);
		// Reads the old layout's search box before initHead rebinds edit_top_content to the new
		// one, so typed text survives the layout swap.
		mSearchText = edit_top_content.getText().toString();
		initHead(true);
		listview = (ListView) findViewById(R.id.listview);
		text_map_init_view = (TextView) findViewById(R.id.text_map_init_view);
		map_content = findViewById(R.id.map_content);

		checkLocationReminde = findViewById(R.id.checkLocationReminde);
		checkLocationReminde.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the reminder off sets lrTime to -1; turning it on sets it to midnight
				// four days ahead.
				if (v.getTag() != null && v.getTag().equals(true)) {
					lrTime = -1;
					changeLocationReminde(false);
					FlurryUtil
							.onEvent(
									mContext,
									"LocationSetting_TurnOffLocationReminder",
									null);
				} else {
					lrTime = createLrTime();
					changeLocationReminde(true);
					FlurryUtil
							.onEvent(
									mContext,
									"LocationSetting_TurnOnLocationReminder",
									null);
				}
			}
		});
		textLocationRemindeTime = (TextView) findViewById(R.id.textLocationRemindeTime);
		changeLocationReminde(locationReminde);
		adapter = new SearchplaceAdapter(this);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object tag = view.getTag();
				// Rows whose view has no tag are ignored; only tagged rows map to a POI at this
				// position in the adapter.
				if (tag != null) {
					MKPoiInfo obj = adapter.getDataList().get(position);
					listview.setVisibility(View.GONE);
					text_map_init_view.setVisibility(View.GONE);
					img_button_top_search.performClick();
					map_content.setVisibility(View.VISIBLE);
					mTargets = new int[] { obj.pt.getLatitudeE6(),
							obj.pt.getLongitudeE6() };
					// The place label is built as the POI name, a newline, then its address.
					mTargetStr = new StringBuilder(String.valueOf(obj.name)).append("\n")
							.append(obj.address).toString();
					if (mTargets != null && mTargets.length == 2) {
						GeoPoint pt = new GeoPoint(mTargets[0], mTargets[1]);
						changePoint(pt);
						checkZoom();
						setMapValues();
					}
				}
			}
		});
		bMapManager = BaiduMapUtil.getMapManager(this);

		bMapManager.start();
		search = new MKSearch();
		// Every reverse-geocode answer from this search object is delivered to
		// SearchHandler.onGetAddrResult.
		search.init(bMapManager, new SearchHandler());
		// 初始化mapActivity
		super.initMapActivity(bMapManager);
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setDrawOverlayWhenZooming(true);
		view_palteview = (ScalePlateView) findViewById(R.id.view_palteview);
		zoomInView = (ImageView) findViewById(R.id.img_button_zoomin);
		zoomInView.setOnTouchListener(this);
		zoomOutView = (ImageView) findViewById(R.id.img_button_zoomout);
		zoomOutView.setOnTouchListener(this);

		// 添加定位图层
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mLocationOverlay.disableCompass();
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.disableCompass();
		// Starts at zoom 16, which changeScalePlate shows as a 200-metre scale.
		mMapView.getController().setZoom(16);
		currentZoomLevel = mMapView.getZoomLevel();
		// Gestures can change the zoom without the zoom buttons, so the level is read back and the
		// buttons and scale are refreshed after each move.
		mMapView.regMapViewListener(bMapManager, new MKMapViewListener() {
			@Override
			public void onMapMoveFinish() {
				currentZoomLevel = mMapView.getZoomLevel();
				checkZoom();
				restoryZoomView();
			}
		});
		targetTextView = (TextView) findViewById(R.id.text_place);
		layout_place = (LinearLayout) findViewById(R.id.jb);
		rlayout_location = (RelativeLayout) findViewById(R.id.rlayout_location);
		img_place_lication = (ImageView) findViewById(R.id.img_place_lication);
		img_place_lication.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		if (mTargets != null) {
			setMapValues();
		} else {
			// After 2 s the loading dialog closes and the current fix, if any, becomes the target.
			// With no fix the GPS dialog opens in mode 2. setMapValues runs either way; with no
			// target it only clears the place label.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isValidate && loadMap.isShowing())
						loadMap.dismiss();
					GeoPoint geo = mLocationOverlay.getMyLocation();
					if (geo != null) {
						mTargets = new int[] { geo.getLatitudeE6(),
								geo.getLongitudeE6() };
						changePoint(geo);
						if (isShowLocationText
								&& Setting.getAndSetFirstRunMapLocation(mContext))
							showGuideHandler.sendEmptyMessageDelayed(0, 1000);
					} else {
						if (isValidate)
							if (!checkGpsDialog.isShowing())
								checkGpsDialog.showDialog(2);
					}
					setMapValues();
				}
			}, 2000);
			if (isValidate)
				loadMap.showDialog(12);
		}
		textLocation = (TextView) findViewById(R.id.textLocation);
		// If a point was already set, its coordinates are shown briefly.
		if (endPoint != null) {
			changeTextLocation(endPoint);
		}
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.textmoveCurrentLocation) {
					FlurryUtil.onEvent(mContext,
							"LocationSetting_ClickReturnMyLocation", null);
					// Closes the search bar with the same fade-out the back key uses before
					// jumping to the user's position.
					if (isShowTag && !isAnimation) {
						img_button_top_search.setTag(false);
						img_button_top_search
								.setBackgroundResource(R.drawable.search_btn);
						Animation hideAnim = AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.down_fade_out);
						final View layout_search_bar = findViewById(R.id.layout_search_bar);
						isAnimation = true;
						hideAnim.setAnimationListener(new MyAnimationListener(
								new EndAnimCallback() {
									@Override
									public void onEnd() {
										layout_search_bar
												.setVisibility(View.GONE);
										isShowTag = false;
										isAnimation = false;
									}
								}));
						layout_search_bar.startAnimation(hideAnim);
					}
					img_button_top_search_bg
							.setBackgroundResource(R.drawable.move_search_bg);
					moveTargetToMyLocation();
				}
			}
		};
		moveCurrentLocation = findViewById(R.id.textmoveCurrentLocation);
		moveCurrentLocation.setOnClickListener(listener);
		BaiduMapWrapper map = (BaiduMapWrapper) findViewById(R.id.bmapView);
		// On long-press the touched pixel becomes the new point without panning or geocoding; both
		// happen when the finger lifts. If the conversion throws, the error is logged and p keeps
		// its previous value.
		map.setOnLongClickListener(new BaiduMapWrapper.DalbemexLongClickListener() {
			GeoPoint p = null;

			@Override
			public void onLongClick(float x, float y) {
				try {
					p = mMapView.getProjection().fromPixels((int) x, (int) y);
					changePoint(p, false);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void onTouchUpAfterLongClick() {
				if (p != null) {
					mMapView.getController().animateTo(p);
					search.reverseGeocode(p);
				}
			}
		});

	}

	/**
	 * Does nothing until the location overlay has a fix.
	 */
	private void moveTargetToMyLocation() {
		GeoPoint geo = mLocationOverlay.getMyLocation();
		if (geo != null)
			changePoint(geo);
	}

	/**
	 * Falls back to endPoint when the pin was never moved. The background step polls for lastAddr,
	 * then writes the place text (geocoded, or initAddrInfo when none arrived), the coordinates,
	 * the reminder flag and, only when positive, lrTime to the Task with id mId. The result is
	 * always true, so the success toast and close happen even when no Task or point was found.
	 */
	private void saveLocation() {
		if (movedGeoPoint == null)
			movedGeoPoint = endPoint;
		FlurryUtil.onEvent(mContext, "LocationSetting_ClickSaveSetting", null);
		new AsyncTask<Void, Void, Boolean>() {
			ProgressDialog dialog;
			AnimationDrawable waitAnim;

			protected void onPreExecute() {
				dialog = new ProgressDialog(mContext);
				dialog.setCancelable(false);
				dialog.show();
				// Set after show() so that this layout replaces the one the dialog builds when it
				// is first shown.
				dialog.setContentView(R.layout.location_progress_dialog);
				TextView tv = (TextView) dialog.findViewById(R.id.txtView);
				tv.setText(R.string.location_dialog_wait);
				// Index 1 of getCompoundDrawables is the top drawable, which in this layout is the
				// frame animation.
				waitAnim = (AnimationDrawable) tv.getCompoundDrawables()[1];
				waitAnim.start();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// 等待反向地理编码结果lastAddr，间隔1000ms，最多重试3次
				int count = 3;
				while (lastAddr == null && count > 0) {
					count--;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (movedGeoPoint != null) {
					int[] targets = new int[] {
							movedGeoPoint.getLatitudeE6(),
							movedGeoPoint.getLongitudeE6() };
					String str = null;
					if (lastAddr != null)
						str = getPlaceStr(lastAddr);
					else
						str = initAddrInfo;
					// E6 integers become degrees, e.g. 39915000 / 1e6 = 39.915.
					Double lat = targets[0] / 1e6;
					Double lon = targets[1] / 1e6;
					Task task = taskService.getTaskById(mId);
					if (task != null) {
						task.place = str;
						task.placeLatitude = lat;
						task.placeLongitude = lon;
						// Never null here, because initMapView calls changeLocationReminde before
						// any save can run.
						task.locationReminde = (Boolean) checkLocationReminde
								.getTag();
						if (lrTime > 0)
							task.lrTime = lrTime;
						taskService.updateTask(task);
						taskService.refreshTasks();
						// The schedule-location update is pushed only when a non-zero server id is
						// stored.
						if (Setting.getServerId(mContext) != null
								&& Setting.getServerId(mContext) != 0l) {
							AssistantService.getPushManager(mContext)
									.updateScheduleLocation(task.taskId, true);
						}
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				waitAnim.stop();
				dialog.dismiss();
				Toast.makeText(mContext, R.string.update_item_success,
						Toast.LENGTH_SHORT).show();
				finshAnimation();
				super.onPostExecute(result);
			}

		}.execute();

	}

	/**
	 * With a two-element target, shows the map, centres it, adds a draggable pin overlay and
	 * resets movedGeoPoint to that point. Known place text is shown at once and kept as the save
	 * fallback; the reverse geocode started here replaces the label when it answers.
	 */
	private void setMapValues() {
		if (mTargets != null && mTargets.length == 2) {
			map_content.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			text_map_init_view.setVisibility(View.GONE);
			endPoint = new GeoPoint(mTargets[0], mTargets[1]);
			mMapView.getController().animateTo(endPoint);
			TargetOverlay draggable = new TargetOverlay();
			mMapView.getOverlays().add(draggable);
			movedGeoPoint = endPoint;
		}
		if (mTargetStr != null) {
			targetTextView.setText(mTargetStr);
			initAddrInfo = mTargetStr;
			layout_place.setVisibility(View.VISIBLE);
			isShowLocationText = true;
			search.reverseGeocode(endPoint);
		} else {
			targetTextView.setText("");
			if (endPoint != null)
				search.reverseGeocode(endPoint);
			layout_place.setVisibility(View.GONE);
		}
	}

	/**
	 * Order matters: initParams must read the loading animation from the maploading layout and
	 * create the context and inflater that initOriginalUI uses, and initOriginalData must fill
	 * mTargets before initMapParams can build the map.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.maploading);
		initParams();
		initOriginalUI();
		initOriginalData();
		initMapParams();
	}

	/**
	 * A frame animation is started once the window has focus rather than in onCreate; the flag
	 * also lets the pin overlay show the first-run guide.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			initLoadingAnim();
			isHasFocus = true;
		}
	}

	/**
	 * A BitmapDrawable on top means the static offline image is showing, so the loading animation
	 * is left stopped. After the layout swap the view may not exist, hence the null check.
	 */
	private void initLoadingAnim() {
		TextView text_network_content = (TextView) findViewById(R.id.networkerror_content);
		if (text_network_content != null) {
			Drawable d = text_network_content.getCompoundDrawables()[1];
			if (!(d instanceof BitmapDrawable)) {
				text_network_content.setText(R.string.loading);
				if (waitNetworkAnim.isRunning())
					waitNetworkAnim.stop();
				waitNetworkAnim.start();
			}
		}

	}

	/**
	 * Builds the list footer: a loading row and a "more" button, both hidden at first; tapping
	 * "more" asks the current search for its next page.
	 */
	private void initOriginalUI() {
		initHead(false);
		loadingView = mInflater.inflate(R.layout.swipelistview_load_more,
				null);
		loadinglayout = loadingView.findViewById(R.id.loadingLayout);
		more = loadingView.findViewById(R.id.loadingmore);
		loadinglayout.setVisibility(View.GONE);
		more.setVisibility(View.GONE);

		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					more.setVisibility(View.GONE);
					loadinglayout.setVisibility(View.VISIBLE);
					handler.searchNextPage();
				}
			}
		});
	}

	/**
	 * The target array is read only when a place text is present. A positive id marks that
	 * reminder through ReminderManager.updateToOld.
	 */
	private void initOriginalData() {
		Intent intent = getIntent();
		String targetStr = intent.getStringExtra("targetStr");
		mId = getIntent().getLongExtra("id", 0);
		locationReminde = intent.getBooleanExtra("locationReminde", false);
		lrTime = intent.getLongExtra("lrTime", -1);
		if (mId > 0)
			ReminderManager.updateToOld(this, mId);
		if (targetStr != null) {
			mTargets = intent.getIntArrayExtra("target");
			mTargetStr = targetStr;

		}
		// Each page of results dismisses the progress dialog and is added to the list. With no
		// further page, the adapter is attached if needed and the footer removed; otherwise the
		// footer stays with its "more" button visible. A null result just removes the footer.
		callback = new BaiduMapUtil.SearchTargetCallback() {

			@Override
			public void onSearchResult(List<MKPoiInfo> result, String city) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				if (result != null) {

					adapter.addDataList(result);
					if (!handler.hasNext()) {
						// The footer is added before setAdapter, which older ListView versions
						// require, and removed again straight after because there is no next page.
						if (listview.getAdapter() == null) {
							listview.addFooterView(loadingView);
							listview.setAdapter(adapter);
						}
						listview.removeFooterView(loadingView);
					} else {
						if (listview.getFooterViewsCount() == 0) {
							listview.addFooterView(loadingView);
							listview.setAdapter(adapter);
						}
						loadinglayout.setVisibility(View.GONE);
						more.setVisibility(View.VISIBLE);
					}
				} else {
					listview.removeFooterView(loadingView);
				}
			}
		};
	}

	/**
	 * Maps zoom levels 3..18 to a ruler length and label; for example, level 16 gives "200" plus
	 * the metre unit and the pixel width of 200 m at the equator. Any other level leaves the label
	 * empty and the width 0.
	 */
	private void changeScalePlate() {
		StringBuilder text = new StringBuilder();
		float pix = 0;
		switch (currentZoomLevel) {
		case 3:
			text.append("2000").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(2000000);
			break;
		case 4:
			text.append("1000").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(1000000);
			break;
		case 5:
			text.append("500").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(500000);
			break;
		case 6:
			text.append("200").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(200000);
			break;
		case 7:
			text.append("100").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(100000);
			break;
		case 8:
			text.append("50").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(50000);
			break;
		case 9:
			text.append("25").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(25000);
			break;
		case 10:
			text.append("20").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(20000);
			break;
		case 11:
			text.append("10").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(10000);
			break;
		case 12:
			text.append("5").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(5000);
			break;
		case 13:
			text.append("2").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(2000);
			break;
		case 14:
			text.append("1").append(getString(R.string.place_meter_space_km));
			pix = mMapView.getProjection().metersToEquatorPixels(1000);
			break;
		case 15:
			text.append("500").append(getString(R.string.place_meter_space));
			pix = mMapView.getProjection().metersToEquatorPixels(500);
			break;
		case 16:
			text.append("200").append(getString(R.string.place_meter_space));
			pix = mMapView.getProjection().metersToEquatorPixels(200);
			break;
		case 17:
			text.append("100").append(getString(R.string.place_meter_space));
			pix = mMapView.getProjection().metersToEquatorPixels(100);
			break;
		case 18:
			text.append("50").append(getString(R.string.place_meter_space));
			pix = mMapView.getProjection().metersToEquatorPixels(50);
			break;
		}
		view_palteview.setPlateParams(pix, text.toString());
	}

	/**
	 * Must run after setContentView(maploading), because the animation is the top drawable of that
	 * layout's message view. The GPS dialog opens the location settings with request code 0, which
	 * onActivityResult answers with checkNetWork.
	 */
	private void initParams() {
		mContext = this;
		mInflater = LayoutInflater.from(mContext);
		taskService = new TaskService(mContext);
		isValidate = true;
		TextView text_network_content = (TextView) findViewById(R.id.networkerror_content);
		waitNetworkAnim = (AnimationDrawable) text_network_content
				.getCompoundDrawables()[1];
		checkGpsDialog = new CheckGpsDialog(this,
				new BaiduMapActivity.GoToSettingGps() {

					@Override
					public void settingGps() {
						Intent intent = new Intent(
								"android.settings.LOCATION_SOURCE_SETTINGS");
						try {
							// Errors are caught so that a device without this settings screen only
							// logs the failure.
							startActivityForResult(intent, 0);
						} catch (Throwable t) {
							t.printStackTrace();
						}

					}
				}, R.string.oper_gps_alert);
		loadMap = new LoadingDialog(mContext);
	}

	/**
	 * The connectivity check runs off the main thread. On success the map is built and, if no
	 * location provider is on, the GPS dialog opens in mode 0; on failure the offline view is
	 * shown.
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
					findViewById(R.id.img_top_search).setClickable(true);
					initMapView();
					if (!LocationRemindeManager.isHaveProvider(mContext)) {
						if (isValidate)
							if (!checkGpsDialog.isShowing())
								checkGpsDialog.showDialog(0);
					}
				} else
					initNetworkErrorView();
			}
		}.execute();

	}

	/**
	 * Runs after returning from the location settings. When a provider is now available, the
	 * reminder time is set four days ahead; otherwise the GPS prompt is shown again.
	 */
	private void checkNetWork() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return NetworkUtil
						.isInternateForBaidu(getApplicationContext());
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					if (LocationRemindeManager.isHaveProvider(mContext)) {
						lrTime = createLrTime();
					} else if (isValidate)
						if (!checkGpsDialog.isShowing())
							checkGpsDialog.showDialog(0);
				}
			}
		}.execute();

	}

	/**
	 * Draws nothing on the canvas; instead it lays out the rlayout_location view as a pin whose
	 * bottom centre sits on the point, and it handles dragging that pin.
	 */
	private class TargetOverlay extends Overlay {
		private boolean isTouch = false;
		private int startX, startY, offsetX, offsetY;

		public TargetOverlay() {
			isTouch = false;
		}

		@Override
		public boolean draw(Canvas arg0, MapView arg1, boolean arg2, long arg3) {
			return super.draw(arg0, arg1, arg2, arg3);
		}

		/**
		 * Skips the pass where arg2 is true. While dragging, the finger offset is added to the
		 * point's pixel. Example: a 60×80 pin at pixel (200,300) is laid out at
		 * (170,220)-(230,300).
		 */
		private void refushTargetIcon(MapView mapView, boolean arg2) {
			if (!arg2) {
				Point p = new Point();
				if (isTouch) {
					mapView.getProjection().toPixels(movedGeoPoint, p);
					p.x += offsetX;
					p.y += offsetY;
				} else {
					if (movedGeoPoint == null)
						mapView.getProjection().toPixels(endPoint, p);
					else
						mapView.getProjection().toPixels(movedGeoPoint, p);
				}
				rlayout_location.layout(p.x - rlayout_location.getWidth() / 2,
						p.y - rlayout_location.getHeight(), p.x
								+ rlayout_location.getWidth() / 2, p.y);
				// getAndSetFirstRunMapLocation lets the guide be scheduled only on the first
				// qualifying draw.
				if (isHasFocus && isShowLocationText
						&& Setting.getAndSetFirstRunMapLocation(mContext)) {
					showGuideHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean arg2) {
			refushTargetIcon(mapView, arg2);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			int action = event.getAction();
			boolean isTouchOther = false;
			Point p = new Point();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mapView.getProjection().toPixels(movedGeoPoint, p);
				startX = (int) event.getX();
				startY = (int) event.getY();
				// The hit box runs 50 px either side of the point and 80 px above it, covering the
				// pin that stands on it. Only a touch inside it returns true, so the map does not
				// pan during a drag.
				if (startX >= p.x - 50 && startX <= p.x + 50 && startY >= p.y
						- 80 && startY <= p.y) {
					isTouch = true;
					isTouchOther = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isTouch) {
					offsetX = (int) event.getX() - startX;
					offsetY = (int) event.getY() - startY;
					refushTargetIcon(mapView, false);
					isTouchOther = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isTouch) {
					offsetX = (int) event.getX() - startX;
					offsetY = (int) event.getY() - startY;
					// The drop point is the old pixel plus the total offset, converted back to a
					// GeoPoint; changePoint then pans there and starts geocoding.
					mapView.getProjection().toPixels(movedGeoPoint, p);
					movedGeoPoint = mapView.getProjection().fromPixels(
							p.x + offsetX, p.y + offsetY);
					mapView.invalidate();
					isTouch = false;
					changePoint(movedGeoPoint);
				}
				break;
			}
			return isTouchOther;
		}
	}

	/**
	 * Any message shows the first guide; the pin overlay and the first-fix callback post one with
	 * a 1-second delay.
	 */
	private Handler showGuideHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			showGuide1();
			super.dispatchMessage(msg);
		};
	};

	/**
	 * Centres a box 120 px wider (capped at the screen width) and 40 px taller than the pin. Its
	 * bottom sits 20 px below the middle of the area under the status bar; e.g. with a 480-px
	 * screen and a 60-px pin, width is 180 and x is 150. onActivityResult answers request code 1
	 * with RESULT_OK by showing the second guide.
	 */
	private void showGuide1() {
		int statusHeight = ViewUtil.getStatusBarHeight(this);
		int[] location = new int[2];
		int tempWidth = 120;
		int tempHeight = 40;
		int screenW = getWindowManager().getDefaultDisplay().getWidth();
		int screenH = getWindowManager().getDefaultDisplay().getHeight()
				- statusHeight;
		int width = rlayout_location.getWidth() + tempWidth;
		int height = rlayout_location.getHeight() + tempHeight;
		if (width > screenW)
			width = screenW;

		rlayout_location.getLocationInWindow(location);

		int x;
		int y;

		x = (screenW - width) / 2;

		y = screenH / 2 - height + 20;
		GuideActivity.start(this, 1, width, height, x, y,
				R.drawable.location_guide_left, false);
	}

	/**
	 * Frames the reminder switch with 20 px of margin on each side, shifting window coordinates up
	 * by the status-bar height.
	 */
	private void showGuide2() {
		View view_location_find = findViewById(R.id.checkLocationReminde);
		int statusHeight = ViewUtil.getStatusBarHeight(this);
		int[] location = new int[2];
		int tmpWidth = 40, tmpHeight = 40;
		view_location_find.getLocationInWindow(location);
		GuideActivity.start(this, view_location_find.getWidth() + tmpWidth,
				view_location_find.getHeight() + tmpHeight, location[0] - 20,
				location[1] - statusHeight - 20,
				R.drawable.location_guide_right, true);
	}

	/**
	 * Re-registers a fresh SearchHandler, then moves the pin and clears lastAddr so that saving
	 * waits for the new address. With animation false (long-press), panning and geocoding are left
	 * to the caller.
	 */
	private void changePoint(GeoPoint pt, boolean animation) {
		search.init(bMapManager, new SearchHandler());
		movedGeoPoint = pt;
		lastAddr = null;
		if (animation) {
			mMapView.getController().animateTo(pt);
			search.reverseGeocode(pt);
		}
	}

	private void changePoint(GeoPoint pt) {
		changePoint(pt, true);
	}

	/**
	 * Only reverse-geocode answers are used; every other search callback is ignored.
	 */
	private class SearchHandler implements MKSearchListener {

		@Override
		public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {

		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {

		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {

		}

		@Override
		public void onGetAddrResult(MKAddrInfo addrInfo, int resultCode) {
			// A result code of 0 with a point present counts as success; anything else leaves the
			// label and lastAddr as they were.
			if (resultCode == 0) {
				if (addrInfo != null && addrInfo.geoPt != null) {
					lastAddr = addrInfo;
					targetTextView.setText(getPlaceStr(addrInfo));
					layout_place.setVisibility(View.VISIBLE);
					isShowLocationText = true;
					changeTextLocation(addrInfo.geoPt);
					int animtaiotnTime = mContext.getResources().getInteger(
							R.integer.animtaiotn_time);
					AlphaAnimation showalpha = new AlphaAnimation(0.0f, 1.0f);
					showalpha.setDuration(animtaiotnTime);
					// Three repeats in REVERSE mode play the fade four times in alternating
					// directions, so the pin blinks.
					showalpha.setRepeatCount(3);
					showalpha.setRepeatMode(Animation.REVERSE);
					img_place_lication.startAnimation(showalpha);
				}
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {

		}

		@Override
		public void onGetRGCShareUrlResult(String arg0, int arg1) {

		}
	}

	private interface EndAnimCallback {
		void onEnd();
	}

	/**
	 * Passes only the end of an animation on to the callback.
	 */
	private class MyAnimationListener implements AnimationListener {
		private EndAnimCallback callback;

		public MyAnimationListener(EndAnimCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			callback.onEnd();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * Shows the point in degrees to six decimals (e.g. 39915000 → "39.915000"), then hides it
	 * again about 1 s later from a background timer.
	 */
	private void changeTextLocation(GeoPoint geo) {
		String lat = String.format("%.6f", geo.getLatitudeE6() * 1e-6);
		String lng = String.format("%.6f", geo.getLongitudeE6() * 1e-6);
		textLocation.setText(" (" + lat + ", " + lng + ")");
		textLocation.setVisibility(View.VISIBLE);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				textLocation.setVisibility(View.GONE);
			}
		};
		task.execute();
	}

	@Override
	protected void onDestroy() {
		if (mLocationOverlay != null) {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		}
		// Clears the flag that delayed callbacks check before showing dialogs.
		isValidate = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The map engine and location updates pause with the activity; onResume restarts them.
		if (bMapManager != null)
			bMapManager.stop();
		if (mLocationOverlay != null) {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		}
		FlurryUtil.onPause(this);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 comes back from the location settings; code 1 with RESULT_OK comes back from the
		// first guide.
		if (requestCode == 0)
			checkNetWork();
		if (resultCode == -1 && requestCode == 1) {
			showGuide2();
		}

	}

	@Override
	protected void onResume() {
		if (bMapManager != null)
			bMapManager.start();
		if (mLocationOverlay != null) {
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		}
		FlurryUtil.onResume(this);
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Greys out the button that has reached a limit (3 or 18), then redraws the scale.
	 */
	private void checkZoom() {
		if (currentZoomLevel == 3)
			zoomOutView.setImageResource(R.drawable.ic_zoom_down_gray);
		if (currentZoomLevel == 18)
			zoomInView.setImageResource(R.drawable.ic_zoom_up_gray);
		changeScalePlate();
	}

	/**
	 * Restores the normal selector image for any button that is no longer at its limit.
	 */
	private void restoryZoomView() {
		if (currentZoomLevel > 3)
			zoomOutView.setImageResource(R.drawable.ic_zoom_down_gray_selector);
		if (currentZoomLevel < 18)
			zoomInView.setImageResource(R.drawable.ic_zoom_up_gray_selector);
	}

	/**
	 * Steps one level in when below 18 and returns whether the zoom changed; zoomOut mirrors it
	 * with a floor of 3.
	 */
	private boolean zoomIn() {
		boolean result = false;
		if (currentZoomLevel < 18) {
			zoomInView.setImageResource(R.drawable.ic_zoom_up_gray_pre);
			currentZoomLevel++;
			mMapView.getController().setZoom(currentZoomLevel);
			checkZoom();
			result = true;
		}
		return result;
	}

	private boolean zoomOut() {
		boolean result = false;
		if (currentZoomLevel > 3) {
			zoomOutView.setImageResource(R.drawable.ic_zoom_down_gray_pre);
			currentZoomLevel--;
			mMapView.getController().setZoom(currentZoomLevel);
			checkZoom();
			result = true;
		}
		return result;
	}

	/**
	 * DOWN zooms one step and sets repeat to 1. While the button is held, every 10th count of MOVE
	 * events (repeat 10, 20, …) zooms another step. UP resets the counter and the button images.
	 * Returns true only when the zoom actually changed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isZoom, result = false;
		isZoom = v.getId() == R.id.img_button_zoomin ? true : false;
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (isZoom) {
				result = zoomIn();
			} else {
				result = zoomOut();
			}
			repeat = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (repeat > 0) {
				repeat++;
				if (repeat % 10 == 0) {
					if (isZoom)
						result = zoomIn();
					else
						result = zoomOut();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			repeat = 0;
			restoryZoomView();
			break;
		}
		return result;
	}

	/**
	 * Gives the first nearby POI name and a newline, then the street address; with no POIs, only
	 * the address.
	 */
	private String getPlaceStr(MKAddrInfo addressInfo) {
		StringBuilder sb = new StringBuilder();
		if (addressInfo.poiList != null && addressInfo.poiList.size() > 0) {
			sb.append(addressInfo.poiList.get(0).name);
			sb.append("\n");
		}
		sb.append(addressInfo.strAddr);
		return sb.toString();
	}
}
