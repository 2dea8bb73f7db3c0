/*
 * Stand-in for the iFlytek speech SDK class com.iflytek.speech.RecognizerResult (vendor jar not
 * available here): the recognised text. Only the members the app uses.
 */
package com.iflytek.speech;

public class RecognizerResult {
	public String text;

	RecognizerResult(String text) {
		this.text = text;
	}
}
