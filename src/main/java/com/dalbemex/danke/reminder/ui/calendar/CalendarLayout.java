/*
 * Hosts a month grid (CalendarMonthView) with month and year labels, previous and next arrows, and
 * a text button that jumps back to the current day. Nothing is inflated until setDueTime calls
 * initCalendarView, so getDate, setDate, the string getters and state saving all need that call
 * first. Cell touches, arrow clicks and the jump button each notify the optional
 * OnCalendarChangeListener. The grid's day-change callback rewrites both labels and hides the jump
 * button only when the shown day is today. Only the two label texts are kept in saved instance
 * state.
 */
package com.dalbemex.danke.reminder.ui.calendar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarLayout extends LinearLayout {
	/**
	 * Epoch milliseconds, read once by initCalendarView when it seeds the grid through setTime.
	 */
	private long dueTime;
	private TextView mMonthText;
	private TextView mYearText;
	private TextView text_to_today;
	CalendarMonthView mCalendar;
	/**
	 * May stay null; every call site checks before notifying.
	 */
	OnCalendarChangeListener mCalChangeListener ;
	/**
	 * When non-null, it receives a copy of the grid's date after each cell touch and is also
	 * handed to the grid's setTime.
	 */
	private AlarmDatePickerActivity.ShowOrHiddenToday showOrHiddenToday;
	  
	public static interface OnCalendarChangeListener{
		public void onCalendarChange();
	}
	
	/**
	 * The grid receives an implementation through setRefreshToday; both layouts answer by making
	 * the jump-to-today button visible.
	 */
	public static interface RefreshToday{
		public void showToday();
	}

	/**
	 * The only constructor here, and it passes no Context to LinearLayout; being protected, it is
	 * reachable only from subclasses or this package.
	 */
	protected CalendarLayout(){
		super(null);
	}
	
	private void initCalendarView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children become children of this layout, which is
		// why findViewById on this finds them; a second call would append another copy.
		inflater.inflate(R.layout.calendar_layout, this, true);
		
		mCalendar = (CalendarMonthView) findViewById(R.id.calendar);
		mCalendar.setOnCellTouchListener(new CalendarMonthView.OnCellTouchListener() {
			
			@Override
			public void onTouch(Cell cell) {
				if (mCalChangeListener != null)
				{
					mCalChangeListener.onCalendarChange();
				}
				
				if (showOrHiddenToday!=null) {
					Calendar calendar=Calendar.getInstance();
					// Copies by milliseconds into a separate Calendar instance rather than passing
					// the grid's own object.
					calendar.setTimeInMillis(mCalendar.getDate().getTimeInMillis());
					showOrHiddenToday.updateCalendar(calendar);
				}
			}
		});
		
		mCalendar.setOnDayChangeListener(new CalendarMonthView.OnDayChangeListener() {

			@Override
			public void onChange(Date date) {
				mMonthText.setText(getMonthString());
				mYearText.setText(getYearString());
				
				Calendar curInstance = Calendar.getInstance();
				curInstance.setTimeInMillis(System.currentTimeMillis());
				
				Calendar theInstance = Calendar.getInstance();
				theInstance.setTime(date);
				
				// Compares year, month and day of month against the current clock, so a time on
				// today's date, whatever its hour, hides the button, and the same day one month
				// later shows it.
				if (curInstance.get(Calendar.YEAR) ==  theInstance.get(Calendar.YEAR)
					&& curInstance.get(Calendar.MONTH) ==  theInstance.get(Calendar.MONTH)
					&& curInstance.get(Calendar.DATE) == theInstance.get(Calendar.DATE))
					text_to_today.setVisibility(View.INVISIBLE) ;
				else
					text_to_today.setVisibility(View.VISIBLE) ;   
				
			}
		});
		
		mCalendar.setRefreshToday(new RefreshToday() {
			

			@Override
			public void showToday() {
	        //返回今天的时候显示"今天"按钮	
				text_to_today.setVisibility(View.VISIBLE) ;
				
			}
		});
		
 		// Seeds the grid before the labels are filled below, so the month and year read there come
 		// from dueTime.
 		mCalendar.setTime(dueTime,showOrHiddenToday);
		
	   ImageView preButton = (ImageView) findViewById(R.id.pre_month);
       ImageView nextButton = (ImageView) findViewById(R.id.next_month);
       text_to_today = (TextView) findViewById(R.id.text_to_today) ;
		
       mMonthText = (TextView)findViewById(R.id.month);
       mYearText = (TextView)findViewById(R.id.year);
       
       mYearText.setTextColor(getResources().getColor(R.color.calendar_day));
	   
       mMonthText.setText(getMonthString());
       // Starts with the bare year number; the next day change replaces it with the suffixed text
       // from getYearString.
       mYearText.setText(String.valueOf(mCalendar.getYear()));
	   
	   preButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCalendar.previousMonth();
			if (mCalChangeListener != null)
			{
				mCalChangeListener.onCalendarChange();
			}
			
			//点前一月按钮的时候显示"今天"按钮
			text_to_today.setVisibility(View.VISIBLE) ;
		}
	   });
	   
	   nextButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCalendar.nextMonth();
			if (mCalChangeListener != null)
			{
				mCalChangeListener.onCalendarChange();
			}
			
			//点后一月按钮的时候显示"今天"按钮
			text_to_today.setVisibility(View.VISIBLE) ;
		}
	   });
	   
	   //设置"今天"按钮监听器
	   text_to_today.setOnClickListener(new OnClickListener() {
			
		@Override
		public void onClick(View v) {
			//回到今天
			mCalendar.goReallyToday() ;
			if (mCalChangeListener != null)
			{
				mCalChangeListener.onCalendarChange();
			}
		}
	   });
	   
	   
	}
	public Date getDate()
	{
		return mCalendar.getDate().getTime();
	}
	
	public void setDueTime(long dueTime){
		//把闹钟的时间传进来
		this.dueTime=dueTime ;
        //初始化日历控件
		initCalendarView();
	}
	
	public String getMonthString(){
		// Adds one to the grid's month value, so 11 is shown as "12".
		return String.valueOf(mCalendar.getMonth() + 1);
	}
	
	public String getYearString(){
		// The resource suffix is part of the date pattern, so any unquoted ASCII letters in it
		// would be read as pattern letters.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy" + getResources().getString(R.string.calendar_year_suffix));
		Calendar cal = Calendar.getInstance();
		// Only YEAR is replaced and the pattern formats only the year, so the current month and
		// day do not affect the output.
		cal.set(Calendar.YEAR, mCalendar.getYear());
		return sf.format(cal.getTime());
	}
	
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other Parcelable goes to the superclass unchanged, and the labels keep their current
        // text.
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            mMonthText.setText(savedState.month);
            mYearText.setText(savedState.year);
        } 
        else
        	super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.year = mYearText.getText().toString();
        savedState.month = mMonthText.getText().toString();
        return savedState;
    }
	
	public void setDate(Date date){
		mCalendar.setTimeInMillis(date.getTime());
	}
	
	public void setOnCalendarChangeListener(OnCalendarChangeListener listener){
		this.mCalChangeListener = listener;
	}
	
	static class SavedState extends BaseSavedState {
		String year;
		String month;

		SavedState(Parcelable superState) {
			super(superState);
		}


		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Year is written before month, and the Parcel constructor must read them in that same
			// order.
			out.writeString(year);
			out.writeString(month);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in) {
			super(in);
			year = in.readString();
			month = in.readString();
		}
	}
}
