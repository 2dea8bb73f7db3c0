/*
 * A notice dialog with two text buttons, both of which close it. The "no more" button also writes
 * false through Setting.setWillNotRing. Every dismiss posts an empty message with what 0 to the
 * caller's handler after 500 ms, so the caller learns of the close whichever button, or other
 * path, ended it.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.util.Setting;

public class WillNotRingDialog extends Dialog implements View.OnClickListener{
	private TextView will_not_ring_no_more,will_not_ring_i_know;
	private Window windowDialog = null;
	private Context mContext;


	private Handler handler;
	public WillNotRingDialog(Context context,Handler handler) {
		super(context, R.style.mask);
		mContext = context;
		this.handler = handler;
	}
    
	/**
	 * Views are bound here, so showDialog must be called to display the dialog; calling show()
	 * directly would skip the layout and listeners.
	 */
	public void showDialog(){
		setContentView(R.layout.will_no_ring_layout);
		will_not_ring_no_more = (TextView)findViewById(R.id.will_not_ring_no_more);
		will_not_ring_i_know = (TextView)findViewById(R.id.will_not_ring_i_know);
		windowDialog = getWindow();
		windowDialog.setWindowAnimations(R.style.DownTopDialogAnim);
		will_not_ring_no_more.setOnClickListener(this);
		will_not_ring_i_know.setOnClickListener(this);
		show();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	@Override
	public void dismiss() {
		// The message is queued before the window closes, and the 500 ms delay means the handler
		// runs after the dismissal has taken effect.
		handler.sendEmptyMessageDelayed(0, 500);
		super.dismiss();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.will_not_ring_no_more:
			Setting.setWillNotRing(mContext, false);
			dismiss();
			break;
		case R.id.will_not_ring_i_know:
			dismiss();
			break;
		}
		
	}
	
}
