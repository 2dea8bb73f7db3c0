/*
 * Shows an hour and a minute number picker plus AM and PM buttons, and keeps the chosen time as an
 * hour of day (0..23) and a minute. Every change, whether from the pickers, the AM/PM buttons or
 * the setters, updates the stored fields and then reports the hour and minute to the registered
 * OnTimeChangedListener. In 12-hour mode updateHourDisplay converts the stored hour for display,
 * and setAMPMState shifts the stored hour by 12. setTimeMillisec keeps a base date, and
 * getTimeMillisec combines that date with the picked hour and minute.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import com.dalbemex.danke.reminder.R;

public class NormalTimePicker
  extends FrameLayout
{
  /**
   * Ignores every change; the constructor installs it before applying the initial time, so those
   * updates report to nothing until a caller sets its own listener.
   */
  private static final OnTimeChangedListener NO_OP_CHANGE_LISTENER = new OnTimeChangedListener()
  {
    @Override
    public void onTimeChanged(NormalTimePicker timePicker, int hour, int minute) {}
  };
  private boolean mIsAm;
  private View mAMPMLayout;
  private TextView mAmButton;
  private final NormalNumberPicker mHourPicker;
  private final NormalNumberPicker mMinutePicker;
  private TextView mPmButton;
  /**
   * Always held as an hour of day, 0..23, whatever the display mode; the hour picker may show a
   * 12-hour value instead.
   */
  private int mCurrentHour = 0;
  private int mCurrentMinute = 0;
  private View.OnClickListener mParentClickListener;
  /**
   * Starts false, so the constructor's final setIs24HourView(true) counts as a change and hides
   * the AM/PM controls.
   */
  private Boolean mIs24HourView = false;
  private NormalTimePicker.OnTimeChangedListener mOnTimeChangedListener;
  /**
   * Supplies the date used by getTimeMillisec; it stays null until setTimeMillisec is called.
   */
  private Long mTime;
  
  public NormalTimePicker(Context context)
  {
    this(context, null);
  }
  
  public NormalTimePicker(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public NormalTimePicker(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.normal_time_picker, this, true);
    this.mHourPicker = ((NormalNumberPicker)findViewById(R.id.hour));
    // The range stays 0..23 in both modes; in 12-hour mode updateHourDisplay writes only 1..12
    // into it.
    this.mHourPicker.setMaxValue(23);
    this.mHourPicker.setMinValue(0);
    this.mHourPicker.setFocusable(true);
    this.mHourPicker.setFocusableInTouchMode(true);
    this.mHourPicker.setOnValueChangedListener(new NormalNumberPicker.OnValueChangeListener()
    {
      @Override
      public void onValueChange(NormalNumberPicker picker, int oldVal, int newVal)
      {
        NormalTimePicker.this.mCurrentHour = newVal;
        NormalTimePicker.this.onTimeChanged();
      }
    });
    this.mMinutePicker = ((NormalNumberPicker)findViewById(R.id.minute));
    this.mMinutePicker.setMaxValue(59);
    this.mMinutePicker.setMinValue(0);
    this.mMinutePicker.setFocusable(true);
    this.mMinutePicker.setFocusableInTouchMode(true);
    this.mMinutePicker.setOnValueChangedListener(new NormalNumberPicker.OnValueChangeListener()
    {
      @Override
      public void onValueChange(NormalNumberPicker picker, int oldVal, int newVal)
      {
        NormalTimePicker.this.mCurrentMinute = newVal;
        NormalTimePicker.this.onTimeChanged();
      }
    });
    this.mAMPMLayout = findViewById(R.id.amPm);
    this.mAmButton = ((TextView)findViewById(R.id.amButton));
    this.mPmButton = ((TextView)findViewById(R.id.pmButton));
    View separatorView = findViewById(R.id.amPmDivider);
    // Only a TextView divider can be recoloured, so other view types are left as the layout made
    // them.
    if ((separatorView != null) && ((separatorView instanceof TextView))) {
      ((TextView)separatorView).setTextColor(getResources().getColor(R.color.time_picker_ampm_normal));
    }
    configurePickerRanges();
    Calendar calendar = Calendar.getInstance();
    // The listener must be in place before the setters below, because each setter reports the
    // change.
    setOnTimeChangedListener(NO_OP_CHANGE_LISTENER);
    // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so the picker starts at the current
    // local time.
    setCurrentHour(Integer.valueOf(calendar.get(11)));
    setCurrentMinute(Integer.valueOf(calendar.get(12)));
    this.mIsAm = this.mCurrentHour < 12;
    String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
    if (this.mAmButton != null)
    {
      this.mAmButton.setText(amPmStrings[0]);
      this.mAmButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // The outer click listener runs first, then the stored hour is moved into the AM half
          // and the change is reported.
          if (NormalTimePicker.this.mParentClickListener != null) {
            NormalTimePicker.this.mParentClickListener.onClick(view);
          }
          NormalTimePicker.this.setAMPMState(true);
          NormalTimePicker.this.onTimeChanged();
        }
      });
    }
    if (this.mPmButton != null)
    {
      this.mPmButton.setText(amPmStrings[1]);
      this.mPmButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          if (NormalTimePicker.this.mParentClickListener != null) {
            NormalTimePicker.this.mParentClickListener.onClick(view);
          }
          NormalTimePicker.this.setAMPMState(false);
          NormalTimePicker.this.onTimeChanged();
        }
      });
    }
    // The inflated children start enabled, so a picker that is created disabled passes that state
    // on to them here.
    if (!isEnabled()) {
      setEnabled(false);
    }
    // Switches from the initial false to 24-hour mode, which hides the AM/PM layout and writes the
    // unconverted hour to the picker.
    setIs24HourView(true);
  }
  
  private void configurePickerRanges()
  {
    if (!this.mIs24HourView.booleanValue())
    {
      if (this.mAMPMLayout != null) {
        this.mAMPMLayout.setVisibility(View.VISIBLE);
      }
      return;
    }
    if (this.mAMPMLayout != null) {
      this.mAMPMLayout.setVisibility(View.GONE);
    }
  }
  
  private void onTimeChanged()
  {
    if (this.mOnTimeChangedListener != null) {
      this.mOnTimeChangedListener.onTimeChanged(this, getCurrentHour().intValue(), getCurrentMinute().intValue());
    }
  }
  
  /**
   * In 12-hour mode 0 shows as 12, 1..12 show unchanged and 13..23 lose 12 (15 shows as 3); it
   * then syncs the AM/PM buttons and reports the time.
   */
  private void updateHourDisplay()
  {
    int hour = this.mCurrentHour;
    // In 12-hour mode the picker shows 12 for midnight and 1..12 for afternoon hours
    if (!this.mIs24HourView.booleanValue())
    {
      if (hour <= 12)
      {
        if (hour == 0) {
          hour = 12;
        }
      }
      else
      {
        hour -= 12;
      }
    }
    this.mHourPicker.setValue(hour);
    // mIsAm comes from the stored hour, so setAMPMState finds the hour already in the right half
    // and only recolours the buttons.
    this.mIsAm = this.mCurrentHour < 12;
    setAMPMState(this.mIsAm);
    onTimeChanged();
  }
  
  private void updateMinuteDisplay()
  {
    this.mMinutePicker.setValue(this.mCurrentMinute);
    if (this.mOnTimeChangedListener != null) {
      this.mOnTimeChangedListener.onTimeChanged(this, getCurrentHour().intValue(), getCurrentMinute().intValue());
    }
  }
  
  @Override
  public int getBaseline()
  {
    return this.mHourPicker.getBaseline();
  }
  
  public Integer getCurrentHour()
  {
    return Integer.valueOf(this.mCurrentHour);
  }
  
  public Integer getCurrentMinute()
  {
    return Integer.valueOf(this.mCurrentMinute);
  }
  
  /**
   * Keeps the date of mTime, or of today when it is null, and replaces the time; for example hour
   * 9 and minute 5 give 09:05:00.000 on that date.
   */
  public Long getTimeMillisec()
  {
    Calendar calendar = Calendar.getInstance();
    if (this.mTime != null) {
      calendar.setTimeInMillis(this.mTime.longValue());
    } else {
      Log.d("TimePicker", "mTime is null...FYI..");
    }
    calendar.set(11, getCurrentHour().intValue());
    calendar.set(12, getCurrentMinute().intValue());
    calendar.set(13, 0);
    calendar.set(14, 0);
    return Long.valueOf(calendar.getTime().getTime());
  }
  
  /**
   * Changes the stored hour only when both buttons exist: PM turns 9 into 21 and AM turns 21 into
   * 9, while an hour already in the chosen half is left alone. The hour picker is not redrawn
   * here.
   */
  public void setAMPMState(boolean isAm)
  {
    this.mIsAm = isAm;
    if ((this.mAmButton != null) && (this.mPmButton != null)) {
      if (!isAm)
      {
        this.mAmButton.setTextColor(getResources().getColor(R.color.time_picker_ampm_normal));
        this.mPmButton.setTextColor(getResources().getColor(R.color.time_picker_ampm_selected));
        if (this.mCurrentHour < 12) {
          this.mCurrentHour += 12;
        }
      }
      else
      {
        this.mAmButton.setTextColor(getResources().getColor(R.color.time_picker_ampm_selected));
        this.mPmButton.setTextColor(getResources().getColor(R.color.time_picker_ampm_normal));
        if (this.mCurrentHour >= 12) {
          this.mCurrentHour -= 12;
        }
      }
    }
  }
  
  public void setCurrentHour(Integer currentHour)
  {
    this.mCurrentHour = currentHour.intValue();
    updateHourDisplay();
  }
  
  public void setCurrentMinute(Integer currentMinute)
  {
    this.mCurrentMinute = currentMinute.intValue();
    updateMinuteDisplay();
  }
  
  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    this.mMinutePicker.setEnabled(enabled);
    this.mHourPicker.setEnabled(enabled);
    this.mAMPMLayout.setEnabled(enabled);
  }
  
  public void setIs24HourView(Boolean is24HourView)
  {
    // The mode-dependent refresh runs only when the mode actually changes.
    if (this.mIs24HourView != is24HourView)
    {
      this.mIs24HourView = is24HourView;
      configurePickerRanges();
      updateHourDisplay();
    }
  }
  
  @Override
  public void setOnClickListener(View.OnClickListener listener)
  {
    super.setOnClickListener(listener);
    // Stored so the AM/PM buttons can call it before running their own handling.
    this.mParentClickListener = listener;
    this.mHourPicker.setOnClickListener(listener);
    this.mMinutePicker.setOnClickListener(listener);
  }
  
  public void setOnTimeChangedListener(NormalTimePicker.OnTimeChangedListener listener)
  {
    this.mOnTimeChangedListener = listener;
  }
  
  public void setTimeMillisec(Long timeMillis)
  {
    // timeMillis must not be null because it is unboxed below; the hour and minute setters each
    // report a change.
    this.mTime = timeMillis;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(this.mTime.longValue());
    setCurrentHour(Integer.valueOf(calendar.get(11)));
    setCurrentMinute(Integer.valueOf(calendar.get(12)));
  }
  
  public static abstract interface OnTimeChangedListener
  {
    public abstract void onTimeChanged(NormalTimePicker timePicker, int hour, int minute);
  }
}
