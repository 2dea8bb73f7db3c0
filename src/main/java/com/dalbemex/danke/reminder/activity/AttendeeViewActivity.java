/*
 * Shows the attendees of one task as a list and closes with a slide-out animation. onCreate reads
 * the task id from the launching intent, builds the list adapter and title bar, then starts
 * GetDataTask. That task loads the attendees through AttendeeService off the main thread, behind a
 * progress dialog, and passes them to the adapter. The title shows the adapter's count twice: once
 * at setup and again when loading ends. Releasing the back key, tapping the title bar's back
 * image, or swiping right all go through finshAnimation. onDestroy cancels the load and dismisses
 * its dialog.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.AttendeeViewAdapter;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.util.FlurryUtil;

import java.util.List;

public class AttendeeViewActivity extends Activity {
	private ListView listview_content;
	private AttendeeViewAdapter adapter;
	private TextView txt_top_title;
	private AttendeeService mAttendeeService;
	private GetDataTask mGetDataTask;
	/**
	 * Touch position recorded on ACTION_DOWN and compared against on every ACTION_MOVE of the same
	 * gesture.
	 */
	float downX = 0, downY = 0;
	int touchSlop = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_attendee_view);
		mAttendeeService = new AttendeeService(this);
		// Falls back to 0 when the intent carries no "taskId" extra.
		long taskId = getIntent().getLongExtra("taskId", 0L);

		// initView must run before initRef, because initRef reads adapter.getCount() and would
		// throw NullPointerException on a null adapter.
		initView();
		initRef(findViewById(R.id.viewTitle), R.string.attendees_title_str, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finshAnimation();
			}
		});

		mGetDataTask = new GetDataTask(this, taskId);
		mGetDataTask.execute();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the key release closes the screen; the event, down or up, is still handed to
			// super afterwards.
			if (KeyEvent.ACTION_UP == action) {
				finshAnimation();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Slop is in pixels scaled to the display density and is fetched again on each event.
		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			// a horizontal swipe to the right closes the screen
			float moveX = ev.getX() - downX;
			float moveY = ev.getY() - downY;
			// With a slop of 16, a move 20 px right and 5 px down closes the screen, while 20 px
			// right and 30 px down does not; a leftward move never does, since moveX is then
			// negative.
			if (moveX >= touchSlop && Math.abs(moveY) <= touchSlop) {
				finshAnimation();
			}
			break;

		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void finshAnimation() {
		finish();
		// Called right after finish so the closing screen slides out to the right instead of using
		// the default transition.
		overridePendingTransition(R.anim.translate_in_from_left, R.anim.translate_out_to_right);
	}

	@Override
	protected void onResume() {
		FlurryUtil.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		FlurryUtil.onPause(this);
		super.onPause();
	}

	private void initView() {

		listview_content = (ListView) this.findViewById(R.id.animeListView);
		adapter = new AttendeeViewAdapter(this);
		listview_content.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		if (mGetDataTask != null) {
			// cancel(false) does not interrupt a query already running, but a cancelled AsyncTask
			// skips onPostExecute, so the adapter and title are not touched after destruction.
			mGetDataTask.cancel(false);
			if (mGetDataTask.dialog != null) {
				// Dismissed here because onPostExecute, which normally dismisses it, will not run
				// for a cancelled task.
				mGetDataTask.dialog.dismiss();
				mGetDataTask.dialog = null;
			}
			mGetDataTask = null;
		}
		if (adapter != null)
			adapter.destroy();
		super.onDestroy();
	}

	protected void initRef(View view, int titleStrRes, View.OnClickListener onclicklistener) {
		ImageView img_backmainactivity = (ImageView) view.findViewById(R.id.img_back_task);
		img_backmainactivity.setOnClickListener(onclicklistener);
		txt_top_title = (TextView) view.findViewById(R.id.txt_top_title);
		// The title string takes the count as a format argument; at this point no loaded data has
		// been passed to the adapter yet.
		txt_top_title.setText(getString(titleStrRes, adapter.getCount()));

	}

	/**
	 * Loads the attendees for mTaskId: onPreExecute shows the dialog on the UI thread,
	 * doInBackground queries the service, and onPostExecute dismisses the dialog and fills the
	 * list.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<Attendee>> {
		private ProgressDialog dialog;
		private long mTaskId;

		public GetDataTask(Context context, long taskId) {
			dialog = new ProgressDialog(context);
			mTaskId = taskId;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.attendee_dialog_loading));
			dialog.show();
		}

		@Override
		protected List<Attendee> doInBackground(Void... params) {
			List<Attendee> list = mAttendeeService.getAttendeeByTaskId(mTaskId, true);
			return list;
		}

		@Override
		protected void onPostExecute(List<Attendee> result) {
			if (dialog != null) {
				dialog.dismiss();
				// Nulled so that onDestroy's own dismiss step sees no dialog left to close.
				dialog = null;
			}
			if (adapter != null) {
				adapter.setDataList(result);
				// Re-formats the title with the count after the new list is set, so it matches the
				// rows shown.
				txt_top_title.setText(getString(R.string.attendees_title_str, adapter.getCount()));
			}
		}
	}
}
