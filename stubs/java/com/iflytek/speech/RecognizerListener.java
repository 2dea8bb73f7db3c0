/*
 * Stand-in for the iFlytek speech SDK interface com.iflytek.speech.RecognizerListener (vendor jar not
 * available here); see SpeechRecognizer for how the stand-in works.
 */
package com.iflytek.speech;

import java.util.ArrayList;

public interface RecognizerListener {
	void onBeginOfSpeech();

	void onBufferReceived(byte[] buffer, int volume);

	void onCancel();

	void onEnd(SpeechError error);

	void onEndOfSpeech();

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);
}
