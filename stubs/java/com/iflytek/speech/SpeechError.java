/*
 * Stand-in for the iFlytek speech SDK class com.iflytek.speech.SpeechError (vendor jar not available
 * here): an error code. Only the members the app calls.
 */
package com.iflytek.speech;

public class SpeechError {
	private final int errorCode;

	SpeechError(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
