/*
 * Turns a view added through a WindowManager into a floating button that can be dragged. initView
 * has to be called with the window manager, its layout params and a put-off dialog before any
 * touch events arrive. Each drag moves the window layout params so the view follows the finger,
 * and on release the position is saved through Setting. A release within 3 pixels of the press
 * point counts as a tap and shows the put-off dialog.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.listener.DalbemexPhoneListener;
import com.dalbemex.danke.reminder.util.Setting;

public class ReminderFloatView
  extends RelativeLayout
{
  private Context context;
  private WindowManager windowManager;
  private WindowManager.LayoutParams wmParams;
  private int statusBarHeight;
  private int startPX;
  private int startPY;
  private int endPX;
  private int endPY;
  private float x;
  private float y;
  private float mTouchStartX;
  private float mTouchStartY;
  private final int OFFSET = 3;
  private DalbemexPhoneListener.ShowPutOffDialog putOffDialog;
  
  public ReminderFloatView(Context context)
  {
    super(context);
  }
  
  public ReminderFloatView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public ReminderFloatView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  /**
   * Places the view so the finger keeps the same offset inside it as at the press; for example raw
   * (200, 275) with offset (20, 10) puts it at (180, 265).
   */
  private void updateViewPosition()
  {
    this.wmParams.x = ((int)(this.x - this.mTouchStartX));
    this.wmParams.y = ((int)(this.y - this.mTouchStartY));
    if (this.windowManager != null) {
      this.windowManager.updateViewLayout(this, this.wmParams);
    }
  }
  
  /**
   * Supplies every collaborator that onTouchEvent uses; touches that arrive before this call would
   * find wmParams and putOffDialog null.
   */
  public void initView(Context context, int statusBarHeight, WindowManager windowManager, WindowManager.LayoutParams wmParams, DalbemexPhoneListener.ShowPutOffDialog putOffDialog)
  {
    this.context = context;
    this.statusBarHeight = statusBarHeight;
    this.windowManager = windowManager;
    this.wmParams = wmParams;
    this.putOffDialog = putOffDialog;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    this.x = event.getRawX();
    // Raw coordinates are measured from the screen top, so the status bar height is subtracted to
    // turn them into window-layout y values.
    this.y = (event.getRawY() - this.statusBarHeight);
    switch (event.getAction())
    {
    // Actions 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; on a press the offset of the
    // finger inside the view is recorded, along with the view's starting position.
    case 0: 
      setBackgroundResource(R.drawable.float_view_bg_pressed);
      this.mTouchStartX = event.getX();
      this.mTouchStartY = event.getY();
      this.startPX = ((int)(this.x - this.mTouchStartX));
      this.startPY = ((int)(this.y - this.mTouchStartY));
      break;
    // On release the view is moved to its final spot and that spot is saved before the tap test;
    // the stored offsets are then reset for the next press.
    case 1: 
      setBackgroundResource(R.drawable.float_view_bg_normal);
      this.endPX = ((int)(this.x - this.mTouchStartX));
      this.endPY = ((int)(this.y - this.mTouchStartY));
      updateViewPosition();
      this.mTouchStartY = 0.0F;
      this.mTouchStartX = 0.0F;
      Setting.setViewPosition(this.context, this.wmParams.x, this.wmParams.y);
      // A release close to the press position counts as a tap
      if ((Math.abs(this.startPX - this.endPX) <= 3) && (Math.abs(this.startPY - this.endPY) <= 3)) {
        this.putOffDialog.show();
      }
      break;
    case 2: 
      updateViewPosition();
      break;
    default: 
      break;
    }
    // Every event is consumed, so the move and up events of the gesture keep coming to this view.
    return true;
  }
}
