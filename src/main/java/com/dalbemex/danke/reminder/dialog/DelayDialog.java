/*
 * Bottom-sheet dialog listing nine snooze periods, from five minutes to one day. The constructor
 * reads the labels from resources and builds the adapter once. showDialog sets the layout and the
 * lock-screen flag and installs a click handler that turns the tapped label into an absolute time
 * in milliseconds. That time goes to the caller's Handler as Message.obj 500 ms later, and the
 * dialog closes.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.task.DelayTimeAdapter;

import java.util.Calendar;

public class DelayDialog extends Dialog{
    
    /**
     * Labels in display order. The click handler matches the tapped text against the same string
     * resources, so both must name the same nine periods.
     */
    private String[] times;
    
    private ListView delay_list;
    
    private DelayTimeAdapter timeAdapter;
    
    private Window windowDialog = null;
    
    private Context mContext;
    
    private Handler handler;
    
    private Resources resources;
    
    /**
     * Result of the last click: the new due time in epoch milliseconds, or 0 when the tapped text
     * matched no label.
     */
    private long time;
    
    public DelayDialog(Context context,Handler handler) {
        super(context,R.style.remindme_dialog);
        this.mContext=context;
        this.handler=handler;
        resources=mContext.getResources();
        times=new String[]{resources.getString(R.string.delay_five_minutes),resources.getString(R.string.delay_ten_minutes),
                resources.getString(R.string.delay_fifteen_minutes),resources.getString(R.string.delay_thirty_minutes),
                resources.getString(R.string.delay_one_hour),resources.getString(R.string.delay_two_hour),
                resources.getString(R.string.delay_three_hour),resources.getString(R.string.delay_twelve_hour),
                resources.getString(R.string.delay_one_day)}; 
        timeAdapter=new DelayTimeAdapter(times, context);
    }
    
    /**
     * tag true lets the dialog show over the lock screen; false clears that flag so it does not.
     */
    public void showDialog(boolean tag) {
        setContentView(R.layout.delay_dialog);
        delay_list=(ListView)findViewById(R.id.delay_list);
        delay_list.setAdapter(timeAdapter);
        windowDialog = getWindow();
        // 524288: FLAG_SHOW_WHEN_LOCKED
        if (tag) {
            windowDialog.addFlags(524288);
        } else {
            windowDialog.clearFlags(524288);
        }
        windowDialog.setWindowAnimations(R.style.bottom_dialog_anim);
        
        delay_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
               // now holds the offset and time the absolute due time; both restart from 0 on each
               // click.
               long now=0;
               time=0l;
               Calendar calendar=Calendar.getInstance();
               long currentTime=calendar.getTimeInMillis();
               // The row's label text, not its position, picks the delay, so the row view must
               // contain a delay_time TextView.
               String tx=((TextView)arg1.findViewById(R.id.delay_time)).getText().toString();
               if(tx.equals(resources.getString(R.string.delay_five_minutes))){
                   // 5*60*1000 = 300,000 ms; a tap at 1,000,000 ms therefore gives time 1,300,000.
                   now=5*60*1000;
                   time=now+currentTime;
               }else if(tx.equals(resources.getString(R.string.delay_ten_minutes))){
                   now=10*60*1000;
                   time=now+currentTime;
               }else if(tx.equals(resources.getString(R.string.delay_fifteen_minutes))){
                   now=15*60*1000;
                   time=now+currentTime;
               }else if(tx.equals(resources.getString(R.string.delay_thirty_minutes))){
                   now=30*60*1000;
                   time=now+currentTime;
               }else if(tx.equals(resources.getString(R.string.delay_one_hour))){
                   now=60*60*1000;
                   time=now+currentTime;
               }else if(tx.equals(resources.getString(R.string.delay_two_hour))){
                   now=2*60*60*1000;
                   time=now+currentTime;
               }else if(tx.equals(resources.getString(R.string.delay_three_hour))){
                   now=3*60*60*1000;
                   time=now+currentTime;
               }else if(tx.equals(resources.getString(R.string.delay_twelve_hour))){
                   now=12*60*60*1000;
                   time=now+currentTime;
               }else if(tx.equals(resources.getString(R.string.delay_one_day))){
                   // 24*60*60*1000 = 86,400,000, which fits in an int, so the product is exact
                   // before it is widened to long.
                   now=24*60*60*1000;
                   time=now+currentTime;
               }
               // obj carries the time as a boxed Long, with what left at 0. dismiss runs right
               // after sending, and the handler receives the message half a second later.
               Message message=new Message();
               message.obj=time;
               handler.sendMessageDelayed(message, 500);
               dismiss();
           } 
        });
        show();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
