/*
 * Base for note-editing screens. initVoice connects the voice button to the speech recognizer
 * dialog and writes the recognized text into edit_subject. initRef sets up the title bar's back
 * button and title. mContext and edit_subject are not assigned here, so a subclass must set both
 * before the voice button is tapped.
 */
package com.dalbemex.danke.reminder.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.dialog.DalbemexRecognizer;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class BaseNotesActivity extends AbstractActivity{
	public boolean isShowSoft = false;
	protected Context mContext;
	public EditText edit_subject;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void initVoice() {
		View setVoice = findViewById(R.id.img_voice_edit_input);
		setVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isShowSoft = false;
				DalbemexRecognizer.showRecogizerDialog(mContext, DalbemexRecognizer.RecognizeType.sms,
						new DalbemexRecognizer.IDalbemexRecognizerListener() {
							// One builder per opened dialog: text from successive onResults calls
							// accumulates, and the field is replaced with the whole accumulated
							// text each time.
							private StringBuilder sb = new StringBuilder();

							@Override
							public void onResults(ArrayList<RecognizerResult> recognizerResults, boolean isLast) {
								if (recognizerResults.size() > 0) {
									// only the first result is used, without full stops
									for (RecognizerResult result : recognizerResults) {
										if (null != result.text)
											sb.append(result.text.replaceAll("。", ""));
										break;
									}
									edit_subject.setText(sb.toString());
								}
							}

							@Override
							public boolean onEnd(SpeechError speechError) {
								return true;
							}

							@Override
							public void onCancle() {
							}
						});

				// Logged on every tap of the voice button, whatever the recognition outcome.
				FlurryUtil.onEvent(mContext, "NotesSetting_ClickAddNOTESVoice", null);
			}
		});
	}

	protected void initRef(View view, int titleStrRes, View.OnClickListener onclicklistener) {
		ImageView img_backmainactivity = (ImageView) view.findViewById(R.id.img_back_task);
		img_backmainactivity.setOnClickListener(onclicklistener);
		TextView txt_top_title = (TextView) view.findViewById(R.id.txt_top_title);
		// The title is set directly from the resource, with no format arguments.
		txt_top_title.setText(titleStrRes);
	}
}
