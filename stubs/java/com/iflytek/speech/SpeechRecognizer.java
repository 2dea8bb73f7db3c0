/*
 * Stand-in for the iFlytek speech SDK class com.iflytek.speech.SpeechRecognizer (vendor jar not
 * available here). The SDK records from the microphone and has iFlytek's servers recognise the speech.
 * Neither is here: the words a user would say are given to this stand-in through the JVM system
 * property "iflytek.speech.text" (e.g. -Diflytek.speech.text=明天下午三点开会, or
 * System.setProperty in a test), read when listening starts. startListening then answers its listener,
 * posted to the main looper in the SDK's order: onBeginOfSpeech, onEndOfSpeech, onResults(one result
 * holding those words, last), onEnd(null). When the property is unset or empty nobody spoke:
 * onBeginOfSpeech, then onEnd with the SDK's "no speech" error (10118).
 * The words are all heard at once, so stopListening has nothing left to stop. Only the members the app
 * calls.
 */
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class SpeechRecognizer {
	public static final String TEXT_PROPERTY = "iflytek.speech.text";
	static final int ERROR_NO_SPEECH = 10118;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, String params) {
		return new SpeechRecognizer();
	}

	public void startListening(final RecognizerListener listener, String grammar, String params, String grammarId) {
		final String words = System.getProperty(TEXT_PROPERTY);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBeginOfSpeech();
				if (words == null || words.length() == 0) {
					listener.onEnd(new SpeechError(ERROR_NO_SPEECH));
					return;
				}
				listener.onEndOfSpeech();
				ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
				results.add(new RecognizerResult(words));
				listener.onResults(results, true);
				listener.onEnd(null);
			}
		});
	}

	public void stopListening() {
	}
}
