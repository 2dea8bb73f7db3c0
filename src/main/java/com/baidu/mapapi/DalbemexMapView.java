/*
 * Wraps the map view so that any Throwable thrown by the superclass's d() is printed and 12 is
 * returned in its place.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;

public class DalbemexMapView extends MapView {

	public DalbemexMapView(Context arg0) {
		super(arg0);
	}

	public DalbemexMapView(Context arg0, AttributeSet arg1) {
		super(arg0, arg1);
	}

	public DalbemexMapView(Context arg0, AttributeSet arg1, int arg2) {
		super(arg0, arg1, arg2);
	}

	int d() {
		// 12 is what callers get whenever super.d() throws.
		int level = 12;
		try {
			level = super.d();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return level;
	}
}
