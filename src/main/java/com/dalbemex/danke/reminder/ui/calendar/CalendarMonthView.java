/*
 * Draws an Android month calendar as a 7×7 grid: one row of weekday headers, then six week rows
 * whose day cells carry a lunar date, holiday or solar-term label. init(), run directly or through
 * setTime, must come before drawing or touch handling, because it creates the paint, the selected
 * date, the MonthDisplayHelper, the cells and the gesture detector. Each navigation call moves the
 * helper or the selected date, rebuilds every cell with initCells, invalidates, and notifies
 * OnDayChangeListener (and, for month and year steps, RefreshToday). Horizontal swipes change the
 * month, vertical swipes change the year, and taps select a day cell.
 */
package com.dalbemex.danke.reminder.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;
import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarMonthView extends View {

	/**
	 * Told to show its "today" control after each month or year step; it must be set before
	 * navigating, since it is called without a null check.
	 */
	private CalendarLayout.RefreshToday refreshToday;
	private Context mContext;
	private int mCellMarginTop;
	private int mCellMarginLeft;
	
	/**
	 * Selected date. init sets its time to 09:00:00, and taps change only its year, month and day,
	 * so that time of day is kept.
	 */
	private Calendar mSelectedDayDate;
	Paint mPaint;
	private Cell mSelectedDay;
	MonthDisplayHelper mHelper;
	private OnDayChangeListener mOnDayChangeListener;
	/**
	 * Row 0 holds weekday header cells; rows 1 to 6 hold the day cells built from helper rows 0 to
	 * 5.
	 */
	private Cell[][] mCells = new Cell[7][7];
	private float mCellTextSize;
	private float mCellDayTextSize;
	int mFontSize;
	private int mCellWidth, mCellHeight;
	/**
	 * Set by setTime. init starts the selection here when it is positive, and goForward uses it as
	 * its base day.
	 */
	private Long dueTime;
	private String[] lunarMonth;
	private String[] lunarDate;
	
	private GestureDetector gestureDetector;
	
	private OnCellTouchListener mOnCellTouchListener = null;
	private String mWeekDays = null;
	/**
	 * The constructor sets Monday, but init replaces it with Sunday before the first helper is
	 * built.
	 */
	int mWeekStartDay;
	private HolidayService holidayService;
	/**
	 * The three holiday maps are keyed "month_date", for example "8_15", and are filled by
	 * parseHoliday.
	 */
	private Map<String, Holiday> lunarMap;
	private Map<String, Holiday> solarMap;
	private Map<String, Holiday> notImportantSolarMap;
	
	/**
	 * Stores the time and rebuilds the whole view state through init.
	 */
	public void setTime(long time, AlarmDatePickerActivity.ShowOrHiddenToday tag){
		dueTime = time;
		init();
	}
	public void setRefreshToday(CalendarLayout.RefreshToday refreshToday){
		this.refreshToday = refreshToday;
	}
	
	public CalendarMonthView(Context context) {
		this(context, null);
		mContext = context;
		lunarMonth = mContext.getResources().getStringArray(R.array.lunar_month);
		lunarDate = mContext.getResources().getStringArray(R.array.lunar_date);
	}

	public CalendarMonthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);	
		mContext = context;
		lunarMonth = mContext.getResources().getStringArray(R.array.lunar_month);
		lunarDate = mContext.getResources().getStringArray(R.array.lunar_date);
	}

	/**
	 * Loads the holiday list once and groups it. The helper, paint and cells stay null until init
	 * runs.
	 */
	public CalendarMonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		mCellMarginTop = 0;
		mCellMarginLeft = 0;

		mSelectedDayDate = null;
		mSelectedDay = null;
		mCells = new Cell[7][7];

		mOnCellTouchListener = null;
		mWeekDays = null;
		mPaint = null;

		mFontSize = context.getResources().getDimensionPixelSize(R.dimen.fontsize);
		mWeekStartDay = Calendar.MONDAY;
		
		holidayService = new HolidayService(context);
		lunarMap = new HashMap<String, Holiday>();
		solarMap = new HashMap<String, Holiday>();
		notImportantSolarMap = new HashMap<String, Holiday>();
		List<Holiday> holidayList = holidayService.getHolidayList();
		parseHoliday(holidayList);
		lunarMonth = mContext.getResources().getStringArray(R.array.lunar_month);
		lunarDate = mContext.getResources().getStringArray(R.array.lunar_date);
	}
	
	// 按类型分组：2 阳历节日，1 阴历节日，5 次要阳历节日
	private void parseHoliday(List<Holiday> holidayList) {
		// Holiday types other than 1, 2 and 5 are dropped. A later holiday with the same month and
		// day replaces an earlier one in its map.
		for (Holiday holiday : holidayList) {
			if (holiday.type == 2) {
				solarMap.put(holiday.month + "_" + holiday.date, holiday);
			} else if (holiday.type == 1) {
				lunarMap.put(holiday.month + "_" + holiday.date, holiday);
			} else if (holiday.type == 5) {
				notImportantSolarMap.put(holiday.month + "_" + holiday.date, holiday);
			}
		}
	}
	
	/**
	 * Picks a cell's label by priority: lunar holiday, then solar holiday, then period holiday,
	 * then minor solar holiday, then solar term, then the lunar month name on lunar day 1,
	 * otherwise the lunar day name. Holiday titles and terms are names of string resources,
	 * resolved through getIdentifier.
	 */
	private void initLunarOrHolidayString(Cell cell, int day) {
		// 由阳历日期求阴历日期
		int year_solar = mHelper.getYear();
		// MonthDisplayHelper months are 0-based, while the holiday keys and ChineseCalendar take
		// 1-based months.
		int month_solar = mHelper.getMonth() + 1;
		ChineseCalendar.LunarCal lc = ChineseCalendar.sCalendarSolarToLundar(year_solar, month_solar, day);
		int date_lundar = lc.day;
		int month_lundar = lc.month;
		Holiday lunarHoliday = lunarMap.get(month_lundar + "_" + date_lundar);
		if (lunarHoliday != null) {
			int sid = getContext().getResources().getIdentifier(lunarHoliday.title, "string",
					getContext().getPackageName());
			cell.setLunarString(getContext().getString(sid));
			cell.setLunarHoliday(true);
		} else {
			cell.setLunarHoliday(false);
			Holiday solarHoliday = solarMap.get(month_solar + "_" + day);
			if (solarHoliday != null) {
				int sid = getContext().getResources().getIdentifier(solarHoliday.title, "string",
						getContext().getPackageName());
				cell.setLunarString(getContext().getString(sid));
				cell.setSolarHoliday(true);
			} else {
				cell.setSolarHoliday(false);
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year_solar);
				cal.set(Calendar.MONTH, month_solar - 1);
				cal.set(Calendar.DAY_OF_MONTH, day);
				// Only the first entry of the returned list is shown.
				List<String> holidayRstList = ChineseCalendar.getPeriodHoliday(cal, month_solar);
				if (holidayRstList != null && holidayRstList.size() > 0) {
					int sid = getContext().getResources().getIdentifier(holidayRstList.get(0),
							"string", getContext().getPackageName());
					cell.setLunarString(getContext().getString(sid));
					cell.setSolarHoliday(true);
				} else {
					Holiday notImportantHoliday = notImportantSolarMap.get(month_solar + "_" + day);
					if (notImportantHoliday != null) {
						int sid = getContext().getResources().getIdentifier(notImportantHoliday.title, "string", getContext().getPackageName());
						cell.setLunarString(getContext().getString(sid));
						cell.setSolarHoliday(true);
					} else {
						cell.setSolarHoliday(false);
						String term = ChineseCalendar.getTerm(year_solar, month_solar, day);
						if (StringUtil.isNotNullOrEmpty(term)) {
							int sid = getContext().getResources().getIdentifier(term, "string",
									getContext().getPackageName());
									cell.setLunarString(getContext().getString(sid));
						} else if(date_lundar == 1){
							// The arrays are 0-based. Lunar day 1 of lunar month 8 shows
							// lunarMonth[7], and lunar day 15 shows lunarDate[14].
							cell.setLunarString(lunarMonth[month_lundar -1]);
						}else {
							cell.setLunarString(lunarDate[date_lundar - 1]);
						}
					}
				}
			}
		}
	}

	/**
	 * First copies the helper's six rows into DayCalendar entries that record whether each day
	 * belongs to the shown month. It then builds one Cell subclass per position according to month
	 * membership and the comparison with today.
	 */
	private void initCells() {
		
		DayCalendar[][] month = new DayCalendar[6][7];

		for (int row = 0; row < month.length; row++) {
			int[] days = mHelper.getDigitsForRow(row);
			for (int column = 0; column < days.length; column++) {
				if (!mHelper.isWithinCurrentMonth(row, column)) {
					month[row][column] = new DayCalendar(days[column]);
				} else {
					month[row][column] = new DayCalendar(days[column], true);
				}
			}
		}

		Calendar today = Calendar.getInstance();

		// Cleared so that a month that does not contain the selected date ends up with no selected
		// cell.
		mSelectedDay = null;

		for (int row = 0; row < mCells.length; row++) {
			for (int column = 0; column < mCells[row].length; column++) {
				if (row != 0) {
					if (!month[row - 1][column].thisMonth) {
						mCells[row][column] = new BlankCell(	month[row - 1][column].day, mCellTextSize, mContext);
					} else {
						boolean passed = false;
						boolean isToday = false; 
						// A day counts as passed if its year is earlier, or the year matches and
						// its month is earlier, or both match and its day is earlier. If today is
						// day 10 of the shown month, days 1 to 9 are grey, day 10 is TodayCell,
						// and days 11 onward are plain cells.
						if (mHelper.getYear() == today.get(Calendar.YEAR)) {
							if (mHelper.getMonth() == today.get(Calendar.MONTH)) {
								if (month[row - 1][column].day == today.get(Calendar.DAY_OF_MONTH))
									isToday = true;
								else if (month[row - 1][column].day < today.get(Calendar.DAY_OF_MONTH))
									passed = true;
							} else if (mHelper.getMonth() < today.get(Calendar.MONTH))
								passed = true;
						} else if (mHelper.getYear() < today.get(Calendar.YEAR))
							passed = true;
						

						if (passed)
							mCells[row][column] = new GreyCell(month[row - 1][column].day, mCellTextSize, mContext);
						else if (isToday)
							mCells[row][column] = new TodayCell(month[row-1][column].day,mCellTextSize, mContext);
						else {
							mCells[row][column] = new Cell(month[row - 1][column].day, mCellTextSize, mContext);
							
						}
						this.initLunarOrHolidayString(mCells[row][column], month[row - 1][column].day);
						
						// Needs mSelectedDayDate to be non-null, so init must already have run.
						if (month[row - 1][column].day == mSelectedDayDate.get(Calendar.DAY_OF_MONTH)
								&& mHelper.getMonth() == mSelectedDayDate.get(Calendar.MONTH)
								&& mHelper.getYear() == mSelectedDayDate.get(Calendar.YEAR)) {
							mSelectedDay = mCells[row][column];
							mSelectedDay.setCurrentSelection(true);
						}
					}
				} else {
					// The column index 0 to 6 is passed as the "day". DayCell uses it as a
					// character index into mWeekDays.
					mCells[row][column] = new DayCell(column, mCellDayTextSize, mContext);
				}
			}
		}
	}

	/**
	 * Sums the header cells' text widths. It returns 0 while the cells are not yet built, for
	 * example before init.
	 */
	private int measureTableWidth() {
		int width = 0;
		for (Cell c : mCells[0]) {
			if (c == null)
				return 0;
			width += c.textWidth;
		}

		return width;
	}

	/**
	 * EXACTLY uses the parent's size. Otherwise the width is the table width plus padding, capped
	 * by the parent's size under AT_MOST.
	 */
	private int measureWidth(int widthMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = measureTableWidth() + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	/**
	 * 返回当前选中日期的Calendar对象本身。
	 */
	public Calendar getDate() {
		return mSelectedDayDate;
	}

	public int getMonth() {
		return mHelper.getMonth();
	}

	public int getYear() {
		return mHelper.getYear();
	}

	/**
	 * Rebuilds the selection from dueTime's day, keeps the previous selection's time of day, and
	 * then adds step days. A step of 1 from the last day of a month moves the helper to the next
	 * month. dueTime must have been set through setTime.
	 */
	public void goForward(int step) {
		Calendar tempCalendar = mSelectedDayDate;
		mSelectedDayDate = Calendar.getInstance();
		mSelectedDayDate.setTimeInMillis(dueTime);
		mSelectedDayDate.set(Calendar.HOUR_OF_DAY, tempCalendar.get(Calendar.HOUR_OF_DAY));
		mSelectedDayDate.set(Calendar.MINUTE, tempCalendar.get(Calendar.MINUTE));
		mSelectedDayDate.set(Calendar.SECOND, tempCalendar.get(Calendar.SECOND));
		mSelectedDayDate.add(Calendar.DATE, step);
		
		

		mHelper = new MonthDisplayHelper(mSelectedDayDate.get(Calendar.YEAR),mSelectedDayDate.get(Calendar.MONTH), mWeekStartDay);
		initCells();
		invalidate();

		mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
	}
	/**
	 * Same as goForward but based on the system clock, so a step of 0 selects the actual current
	 * day.
	 */
	public void goForwardToday(int step) {
		Calendar trueNow = Calendar.getInstance();
		trueNow.setTimeInMillis(System.currentTimeMillis());
		mSelectedDayDate = Calendar.getInstance();
		mSelectedDayDate.setTimeInMillis(trueNow.getTimeInMillis());
		mSelectedDayDate.set(Calendar.HOUR_OF_DAY, trueNow.get(Calendar.HOUR_OF_DAY));
		mSelectedDayDate.set(Calendar.MINUTE, trueNow.get(Calendar.MINUTE));
		mSelectedDayDate.set(Calendar.SECOND, trueNow.get(Calendar.SECOND));
		mSelectedDayDate.add(Calendar.DATE, step);

		mHelper = new MonthDisplayHelper(mSelectedDayDate.get(Calendar.YEAR),mSelectedDayDate.get(Calendar.MONTH), mWeekStartDay);
		initCells();
		invalidate();

		mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
	}

	
	/**
	 * Returns to dueTime's day, not necessarily the current date. goReallyToday uses the clock.
	 */
	public void goToday() {
		goForward(0);
	}
	
	public void goReallyToday(){
		goForwardToday(0);
	}

	/**
	 * Cell sizes come from the current view size, which is 0 before layout. onSizeChanged sets
	 * them again once the view is measured.
	 */
	public void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mPaint.setColor(getResources().getColor(R.color.black_color));

		
		

		mSelectedDayDate = Calendar.getInstance();
		if(dueTime != null && dueTime > 0){
			mSelectedDayDate.setTime(new Date(dueTime));;
		}
					
		mWeekDays = getContext().getResources().getString(R.string.week_dayss);
		mWeekStartDay = Calendar.SUNDAY;
		mSelectedDayDate.set(Calendar.HOUR_OF_DAY, 9);
		mSelectedDayDate.set(Calendar.MINUTE, 0);
		mSelectedDayDate.set(Calendar.SECOND, 0);
		mCellWidth = getWidth() / 7;
		mCellHeight = getHeight() / 7;
		mCellTextSize = mFontSize;
		mCellDayTextSize = mFontSize;
		mHelper = new MonthDisplayHelper(mSelectedDayDate.get(Calendar.YEAR), mSelectedDayDate.get(Calendar.MONTH), mWeekStartDay);
		
		initCells();
		gestureDetector = new GestureDetector(mContext, new MyGestureDetector());
	}

	/**
	 * Moves only the shown month: the selected date is unchanged, so the listener receives the
	 * same date as before. A step into year 2050 is undone and nothing is redrawn.
	 */
	public void nextMonth() {
		mHelper.nextMonth();
		if(mHelper.getYear()>2049){
			mHelper.previousMonth();
		}else{
			initCells();
			invalidate();
			
			mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
			refreshToday.showToday();			
		}
	}

	/**
	 * addtionYear moves 11 months and the following nextMonth adds the twelfth, so the view lands
	 * on the same month one year later. Only allowed while the shown year is below 2049.
	 */
	public void nextYear(){
	    if(mHelper.getYear() < 2049){
	    	addtionYear();
	    	mHelper.nextMonth();
	    	initCells();
			invalidate();
			
			mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
			refreshToday.showToday();
	    }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// One rectangle of cell size is moved right by one cell width per column and down by one
		// cell height per row. Its left and right edges are reset at the start of each row.
		Rect cell_rect = new Rect(mCellMarginLeft, mCellMarginTop, mCellWidth
				+ mCellMarginLeft, mCellHeight + mCellMarginTop);
		
		for (Cell[] row : mCells) {
			cell_rect.left = mCellMarginLeft;
			cell_rect.right = mCellMarginLeft + mCellWidth;
			for (Cell cell : row) {
				cell.draw(canvas, cell_rect);
				cell_rect.offset(mCellWidth, 0);
			}
			cell_rect.offset(0, mCellHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = measureWidth(widthMeasureSpec);
		// Height is the width scaled by the rect_height integer as a percentage. With a value of
		// 90, a width of 700 gives a height of 630.
		float scale =  getContext().getResources().getInteger(R.integer.rect_height) / 100f;
		int height = (int) (width * scale);
		setMeasuredDimension(width, height);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Only the shown year and month are restored. The selected date is not, and initCells
		// still reads it, so init must have run first.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		mHelper = new MonthDisplayHelper(ss.year, ss.month, mWeekStartDay);
	
		initCells();
		invalidate();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// Year is written before month. The Parcel constructor reads them back in the same order.
		ss.year = mHelper.getYear();
		ss.month = mHelper.getMonth();
		return ss;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each cell takes a seventh of each dimension, rounded down. A width of 705 gives
		// 100-pixel cells, with 5 pixels left over.
		mCellWidth = w / 7;
		mCellHeight = h / 7;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector handles the event first. Because its onDown returns true, the rest
		// of the gesture keeps reaching it.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Mirror of nextMonth with a lower bound: a step into a year before 1900 is undone.
	 */
	public void previousMonth() {
		mHelper.previousMonth();
		if(mHelper.getYear()<1900){
			mHelper.nextMonth();
		}else{
			initCells();
			invalidate();

			mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
			refreshToday.showToday();
		}
	}
	
	private void addtionYear(){
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
		mHelper.nextMonth();
	}
	
	/**
	 * Twelve steps back, which is exactly one year. previousYear allows it only while the shown
	 * year is above 1900.
	 */
	private void decreaseYear(){
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
		mHelper.previousMonth();
	}
	
	public void previousYear(){
	    if(mHelper.getYear() > 1900){
	    	decreaseYear();
	    	initCells();
			invalidate();
			
			mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
			refreshToday.showToday();
	    }
	}

	public void setOnCellTouchListener(OnCellTouchListener onCellTouchListener) {
		mOnCellTouchListener = onCellTouchListener;
	}

	public void setOnDayChangeListener(OnDayChangeListener onDayChangeListener) {
		mOnDayChangeListener = onDayChangeListener;
	}
	
	/**
	 * Replaces the whole selected instant, including the 09:00 time set by init, and moves the
	 * view to that month.
	 */
	public void setTimeInMillis(long time){
		mSelectedDayDate.setTimeInMillis(time);
		mHelper = new MonthDisplayHelper(mSelectedDayDate.get(Calendar.YEAR),
				mSelectedDayDate.get(Calendar.MONTH), mWeekStartDay);
		initCells();
		invalidate();
		
		mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
	}

	private class BlankCell extends Cell {
		public BlankCell(int day, float cellTextSize, Context context) {
			super(day, cellTextSize, context);
			// Color 0 is fully transparent, so days outside the month keep their slot but show no
			// number.
			mPaint.setColor(0);

		}

		@Override
		public boolean isSelectable() {
			return false;
		}
	}

	private class DayCalendar {
		public int day;

		public boolean thisMonth;

		public DayCalendar(int day) {
			this(day, false);
		}

		public DayCalendar(int day, boolean thisMonth) {
			this.day = day;
			this.thisMonth = thisMonth;
		}
	}
	
	
	private class DayCell extends Cell {

		/**
		 * For a header cell, mDayOfMonth holds the column index given by initCells.
		 */
		private int getDayInWeek()
		{
			return mDayOfMonth;
		}
		@Override
		protected void draw(Canvas canvas, Rect bound) {
			// Draws a band six text widths wide behind the weekday letter, then the letter in
			// white at fontsize_n. The paint's previous color and text size are restored
			// afterwards.
			mBound =  bound;
			
			int c = mPaint.getColor();
			float s = mPaint.getTextSize();
			
			mPaint.setColor(Integer.valueOf(getResources().getColor(R.color.week_color)));
			
			canvas.drawRect(
					mBound.centerX() -textWidth*3, 
					mBound.centerY() -CalendarMonthView.this.mContext.getResources().getInteger(R.integer.week_header_rect_top), 
					mBound.centerX()+ textWidth*3, 
					mBound.centerY() + CalendarMonthView.this.mContext.getResources().getInteger(R.integer.week_header_rect_bottom), mPaint);
			mPaint.setColor(Integer.valueOf(getResources().getColor(R.color.white_color)));
			mPaint.setTextSize(CalendarMonthView.this.mContext.getResources().getDimensionPixelSize(R.dimen.fontsize_n));
			// Takes one character per column, so week_dayss needs at least seven characters in the
			// Sunday-first column order.
			canvas.drawText(mWeekDays.substring(getDayInWeek(), getDayInWeek()+1), 
					mBound.centerX() - textWidth / 2, 
					mBound.centerY() + textHeight / 2, mPaint);
			
			mPaint.setTextSize(s);
			
			mPaint.setColor(c);
		}

		public DayCell(int day, float cellDayTextSize, Context context) {
			super(day, cellDayTextSize, context);			
		}

		@Override
		public boolean isSelectable() {
			return false;
		}
	}

	private class GreyCell extends Cell {

		@Override
		protected void draw(Canvas canvas, Rect bound) {
			// The constructor already made the paint grey, so the unselected case draws normally.
			// Taps never select a grey cell; it is selected only when initCells finds the selected
			// date on a past day.
			if (!mIsSelected) {
				super.draw(canvas, bound);
			} else {
				mBound = new Rect(bound);

				int c = mPaint.getColor();
				mPaint.setColor(CalendarMonthView.this.mContext.getResources().getColor(R.color.calendar_day));
				canvas.drawRect(bound, mPaint);
				mPaint.setColor(c);
				if(lunarString == null){
					canvas.drawText(String.valueOf(this.mDayOfMonth), mBound
							.centerX()
							- textWidth / 2, mBound.centerY() + textHeight
							/ 2, mPaint);
				}else {
					// 阴历选中状态
					this.drawTextWithLunarString(canvas, bound,mIsSelected);
				}
			}
		}

		public GreyCell(int day, float cellTextSize, Context context) {
			super(day, cellTextSize, context);
			mPaint.setColor(getResources().getColor(R.color.grey_color));
		}

		@Override
		public boolean isSelectable() {
			return false;
		}
	}
	
	
	
	private class TodayCell extends Cell {

		public TodayCell(int day, float cellTextSize2, Context context) {
			super(day, cellTextSize2, context);
		}

		@Override
		protected void draw(Canvas canvas, Rect bound) {
			// Fills the cell light grey, then sets dark grey so that the normal drawing in
			// super.draw uses it for the text.
			int c = mPaint.getColor();
			mPaint.setColor(Integer.valueOf(Color.parseColor("#EEEEEE")));
			canvas.drawRect(bound, mPaint);
			mPaint.setColor(Integer.valueOf(Color.parseColor("#575757")));
			super.draw(canvas, bound);
		}	
		
	}
		
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private int SWIPE_MIN_DISTANCE = 120;
		private int SWIPE_THRESHOLD_VELOCITY = 200;

		public MyGestureDetector() {
			ViewConfiguration vc = ViewConfiguration.get(getContext());
			// These platform values replace the 120 and 200 defaults above, so swipe limits scale
			// with screen density.
			SWIPE_MIN_DISTANCE = vc.getScaledTouchSlop(); //阈值
			SWIPE_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity();

		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Because && binds tighter than ||, this passes when the horizontal distance alone
				// is large enough, or when the vertical distance and vertical speed both are. The
				// axis that moved further then decides between month and year.
				if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
						|| Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					if(Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())){//水平滑动，月视图翻页
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							// A swipe leftward (start x greater than end x) shows the next month,
							// and a swipe rightward shows the previous one.
							nextMonth();
							return false;
						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							previousMonth();
							return false;
						}
					}else{//纵向滑动，年视图翻页
						if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
								// A swipe upward shows the next year, and a swipe downward shows
								// the previous one.
								nextYear();
								return false;
							} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
								previousYear();
								return false;
							}	
					}
				}
			} catch (Exception e) {
			}
			// Any exception during the fling is swallowed, and the fling is reported as not
			// handled.
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Without a cell listener, taps are consumed but select nothing.
			if (mOnCellTouchListener == null)
				return true;
			else {
				boolean find = false;
				for (Cell[] c_row : mCells) {
					for (Cell c : c_row) {
						// A selectable cell under the tap becomes the selection and moves
						// mSelectedDayDate to that day of the shown month, keeping its time. Every
						// other cell is deselected, except non-selectable cells under the tap,
						// which are skipped.
						if (c.hitTest((int) e.getX(), (int) e.getY())) {
							if (!c.isSelectable())
								continue;
							find = true;
							c.setCurrentSelection(true);
							mSelectedDay = c;
							mSelectedDayDate.set(mHelper.getYear(),
									mHelper.getMonth(),
									mSelectedDay.getDayOfMonth());
							mOnCellTouchListener.onTouch(c);
							mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
						} else {
							c.setCurrentSelection(false);
						}
					}
				}

				// If the tap hit no selectable cell, the loop has still cleared the old selection,
				// so it is marked selected again here.
				if (find == false && mSelectedDay != null)
					mSelectedDay.setCurrentSelection(true);

				invalidate();
				return true;
			}
		}
	}

	public interface OnCellTouchListener {
		/**
		 * Receives the day cell that was tapped and selected.
		 */
		public void onTouch(Cell cell);
	}

	public interface OnDayChangeListener {
		/**
		 * Receives the selected date after a tap, a jump to a day, or a month or year step.
		 */
		public void onChange(Date date);
	}

	/**
	 * Persists only the shown year and month, as two ints after the superclass state.
	 */
	static class SavedState extends BaseSavedState {
		int month;

		int year;

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		SavedState(Parcelable superState) {
			super(superState);
		}

		@SuppressWarnings("unused")
		private SavedState(Parcel in) {
			super(in);
			year = in.readInt();
			month = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(year);
			out.writeInt(month);
		}
	}

	

	
	
}
