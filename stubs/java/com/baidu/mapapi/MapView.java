/*
 * Stand-in for the Baidu map SDK 1.x class com.baidu.mapapi.MapView (vendor jar not available here).
 * The SDK draws map tiles fetched from its servers; this stand-in shows a plain background with the
 * overlays on top, and keeps only the geometry: a centre (GeoPoint), a zoom level (3..18, default 12)
 * and a Web-Mercator projection of 256 * 2^zoom pixels round the world (see Projection). A one-finger
 * drag not taken by an overlay moves the centre. After a move or zoom the listener given to
 * regMapViewListener is told (onMapMoveFinish), posted to the main looper.
 * Only the members the app calls, plus the package-private int d() (the zoom level) that
 * DalbemexMapView overrides.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 18;
	private static final int BACKGROUND = 0xFFEFEBE2;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private MKMapViewListener mapViewListener;
	private boolean builtInZoomControls;
	private boolean drawOverlayWhenZooming;
	/** Centre in world pixels at zoom level 0 (a 256-pixel world), so it keeps across zooms. */
	double centerX = Projection.worldX(116.404, 256);
	double centerY = Projection.worldY(39.915, 256);
	private int zoom = 12;
	private float lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/** The zoom level; getZoomLevel and the projection read it through here. */
	int d() {
		return zoom;
	}

	public int getZoomLevel() {
		return d();
	}

	void setZoomLevel(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		moved();
	}

	void setCenter(GeoPoint point) {
		centerX = Projection.worldX(point.getLongitudeE6() / 1e6, 256);
		centerY = Projection.worldY(point.getLatitudeE6() / 1e6, 256);
		moved();
	}

	private void moved() {
		invalidate();
		if (mapViewListener != null) {
			final MKMapViewListener listener = mapViewListener;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onMapMoveFinish();
				}
			});
		}
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		mapViewListener = listener;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setDrawOverlayWhenZooming(boolean on) {
		drawOverlayWhenZooming = on;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).onTouchEvent(event, this)) {
				dragging = false;
				return true;
			}
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				double scale = 256.0 / Projection.worldSize(getZoomLevel());
				centerX -= (event.getX() - lastX) * scale;
				centerY -= (event.getY() - lastY) * scale;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				moved();
			}
			break;
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
