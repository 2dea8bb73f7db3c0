/*
 * Static helpers that show or hide the soft keyboard for one EditText through the system
 * InputMethodManager.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputMethodManagerUtil {

	/**
	 * SHOW_FORCED asks the keyboard to appear even without an explicit user request.
	 */
	public static void showSoftInput(Context context, EditText view){
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_FORCED);  
	}
	
	/**
	 * Hides through the view's window token; flags 0 sets no conditions.
	 */
	public static void hidenSoftInput(Context context, EditText view) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
