/*
 * Shows a bottom list of ring and vibrate modes with one preselected, and reports the choice to a
 * RingSettingActivity callback. A tap marks the row in the adapter, passes the row's displayed
 * name and position to the callback, and then closes the dialog through a handler message. Touches
 * outside the rows also close it.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.RingSettingActivity;
import com.dalbemex.danke.reminder.task.RingsVibrateAdapter;

public class RingVibrateWayDialog extends Dialog {

    private Context mContext;

    private Window windowDialog = null;

    private ListView ringVibrates;

    private RingsVibrateAdapter adapter;

    private View ring_main_view;
    
    private RingSettingActivity.RingCallback ringCallback;
    
    /**
     * Any message dismisses the dialog on the thread that built it, so closing happens only after
     * the tap handler has finished.
     */
    private Handler handler = new Handler(){

        @Override
        public void dispatchMessage(Message msg) {
            dismiss();
            super.dispatchMessage(msg);
        }
        
    };
    
    public RingVibrateWayDialog(Context context,RingSettingActivity.RingCallback ringCallback) {
        super(context, R.style.bottom_list_dialog);
        mContext = context; 
        this.ringCallback = ringCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN && isShowing()) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }
    
    public void showDialog(int defaultWay) {
        setContentView(R.layout.ring_vibrate_way_dialog);
        ring_main_view = (View) findViewById(R.id.ring_main);
        // Touches on the root layout that no row consumes close the dialog. Returning false leaves
        // the event to the view's normal handling.
        ring_main_view.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });
        ringVibrates = (ListView)findViewById(R.id.list_view);
        adapter = new RingsVibrateAdapter(mContext,defaultWay);
        ringVibrates.setAdapter(adapter);
        ringVibrates.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                adapter.setCurrentSelected(position);
                // The label is read from the tapped row's ringtype_name view, so the callback
                // receives exactly the text on screen.
                ringCallback.getSelectText(((TextView)view.findViewById(R.id.ringtype_name)).getText().toString(), position);
                handler.sendEmptyMessage(0);
            }
        });
        windowDeploy();
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void windowDeploy() {
        // Called before show, so the custom window animation is already in place when the dialog
        // appears.
        windowDialog = this.getWindow();
        windowDialog.setWindowAnimations(R.style.ring_way_dialog_anim);
    }

}
