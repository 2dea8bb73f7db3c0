/*
 * A variant of the calendar layout that inflates the same calendar_layout and wires the same
 * arrows, labels and jump-to-today button, with public constructors usable from code or XML.
 * setDueTime takes both the starting time and the optional ShowOrHiddenToday and then builds the
 * view. Until that call mCalendar stays null, so the getters, goToOneDay, setDate and state saving
 * all depend on it. Cell touches only notify the OnCalendarChangeListener here, and goToOneDay
 * moves the grid through goToday rather than the goReallyToday used by the jump button.
 */
package com.dalbemex.danke.reminder.ui.calendar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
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

public class RepeatCalendarLayout extends LinearLayout {
	private long dueTime;
	private TextView mMonthText;
	private TextView mYearText;
	private TextView text_to_today;
	/**
	 * Null until setDueTime inflates the layout and looks up the grid.
	 */
	CalendarMonthView mCalendar = null;
	OnCalendarChangeListener mCalChangeListener = null;
	private AlarmDatePickerActivity.ShowOrHiddenToday showOrHiddenToday;
	  
	public static interface OnCalendarChangeListener{
		public void onCalendarChange();
	}
	
	/**
	 * Passes a null AttributeSet to the two-argument constructor; neither constructor inflates
	 * anything.
	 */
	public RepeatCalendarLayout(Context context) {
		this(context,null);
	}
	
	public RepeatCalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	private void initCalendarView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Children attach directly to this layout; calling setDueTime again would append a second
		// copy of the layout.
		inflater.inflate(R.layout.calendar_layout, this, true);
		
		mCalendar = (CalendarMonthView) findViewById(R.id.calendar);
		// Unlike CalendarLayout, a cell touch here only notifies the listener and does not pass
		// the selected date to showOrHiddenToday.
		mCalendar.setOnCellTouchListener(new CalendarMonthView.OnCellTouchListener() {
			
			@Override
			public void onTouch(Cell cell) {
				if (mCalChangeListener != null)
				{
					mCalChangeListener.onCalendarChange();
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
				
				// The jump button is hidden only when year, month and day of month all match the
				// current clock; any other shown day makes it visible.
				if (curInstance.get(Calendar.YEAR) ==  theInstance.get(Calendar.YEAR)
					&& curInstance.get(Calendar.MONTH) ==  theInstance.get(Calendar.MONTH)
					&& curInstance.get(Calendar.DATE) == theInstance.get(Calendar.DATE))
					text_to_today.setVisibility(View.INVISIBLE) ;
				else
					text_to_today.setVisibility(View.VISIBLE) ;
				
			}
		});
		
		mCalendar.setRefreshToday(new CalendarLayout.RefreshToday() {
			@Override
			public void showToday() {
				text_to_today.setVisibility(View.VISIBLE) ;
			}
		});
		
 		// Runs before the label lookups, so the month and year read next already reflect dueTime.
 		mCalendar.setTime(dueTime,showOrHiddenToday);
		
	   ImageView preButton = (ImageView) findViewById(R.id.pre_month);
       ImageView nextButton = (ImageView) findViewById(R.id.next_month);
       text_to_today = (TextView) findViewById(R.id.text_to_today) ;
		
       mMonthText = (TextView)findViewById(R.id.month);
       mYearText = (TextView)findViewById(R.id.year);
       
       // Boxing the color into an Integer and unboxing it again leaves the same int color.
       mYearText.setTextColor(Integer.valueOf(getResources().getColor(R.color.calendar_day)));
	   
       mMonthText.setText(getMonthString());
       // Shows the bare year until the first day change switches to the suffixed getYearString
       // text.
       mYearText.setText(String.valueOf(mCalendar.getYear()));
	   
	   preButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCalendar.previousMonth();
			if (mCalChangeListener != null)
			{
				mCalChangeListener.onCalendarChange();
			}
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
			
			text_to_today.setVisibility(View.VISIBLE) ;
		}
	   });
	   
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
	
	/**
	 * Both fields must be set before initCalendarView, because it hands them to the grid's
	 * setTime.
	 */
	public void setDueTime(long dueTime, AlarmDatePickerActivity.ShowOrHiddenToday showOrHiddenToday){
		this.dueTime=dueTime ;
		this.showOrHiddenToday=showOrHiddenToday;
		initCalendarView();
	}
	
	public String getMonthString(){
		// Shows the grid's month value plus one, for example 0 as "1".
		return String.valueOf(mCalendar.getMonth() + 1);
	}
	
	public String getYearString(){
		// The resource suffix is appended to the date pattern itself, so any unquoted letters in
		// it would be read as pattern letters.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy" + getResources().getString(R.string.calendar_year_suffix));
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mCalendar.getYear());
		return sf.format(cal.getTime());
	}
	
    /**
     * Moves the grid with goToday and then notifies the listener; unlike the arrow handlers, it
     * does not touch the jump button's visibility.
     */
    public void goToOneDay()
    {
    	mCalendar.goToday();
    	if (mCalChangeListener != null)
		{
			mCalChangeListener.onCalendarChange();
		}
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only this class's SavedState restores the labels; any other state goes to the superclass
        // as is.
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
        // Only the label texts are saved; the grid's date is not part of this state.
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
			// The write order, year then month, must match the reads in the Parcel constructor.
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
