/*
 * Shows a task feedback message dialog for the intent's event id and finishes the activity once
 * that dialog is dismissed.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.dialog.TaskFbMsgDialog;

public class TaskInviteFeedbackActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1; the long is narrowed to int for the dialog, so larger ids wrap
		// around.
		long id = getIntent().getLongExtra("eventId", -1);
		TaskFbMsgDialog dialog = new TaskFbMsgDialog(this, R.style.mydefinedialog, (int) id);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				TaskInviteFeedbackActivity.this.finish();
			}
		});
		dialog.show();
	}
}
