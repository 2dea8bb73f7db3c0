/*
 * Holds one day of a month grid: its day number, its selection and holiday flags, an optional
 * lunar-date string and the rectangle it was last drawn in. The day number's text size is measured
 * once in the constructor, and setLunarString measures the lunar text, so later draws can center
 * both without measuring again. draw records the bound, fills it when selected, and either draws
 * the day number alone or passes to drawTextWithLunarString, which stacks the lunar text below the
 * day. hitTest and toString rely on the bound that the last draw stored.
 */
package com.dalbemex.danke.reminder.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import com.dalbemex.danke.reminder.R;

public class Cell {
    /**
     * Stays null until draw runs, so hitTest returns false for a cell that has not been drawn yet.
     */
    protected Rect mBound ;
    protected int  mDayOfMonth;
    protected boolean  mIsSelected;
    protected boolean  mIsToday ;
    protected boolean  mIsPastDate ;
    protected boolean isLunarHoliday ;
    protected boolean isSolarHoliday ;
    protected Paint mPaint ;
    protected String lunarString ;
    protected int lunarTextWidth ;
    protected int lunarTextHeight ;
    /**
     * Day-number text size; the paint is switched back to it before each day-number measurement or
     * lunar draw, because lunar measuring and drawing leave the paint at lunarFontSize.
     */
    float fontSize = 0.0F ;
    int lunarFontSize = 0 ;
    int textWidth ;
    int textHeight ;
  
    private Context mContext ;
    public Cell(int day, float fontSize,Context context)
    {
       // Assigns the context again after the four-argument constructor has already set it.
       this(day, fontSize, false,context) ;
       this.mContext=context ;
    }
    
    public Cell(int day, float fontSize, boolean isBold, Context context)
    {
        mContext=context ;
        mBound = null ;
        mIsSelected = false ;
        mIsToday = false ;
        mIsPastDate = false ;
        mDayOfMonth = 1;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mDayOfMonth = day;
        mPaint.setTextSize(fontSize);
        this.fontSize = fontSize;
        //农历日期字体大小
        lunarFontSize = context.getResources().getDimensionPixelSize(R.dimen.calendar_lunar_font_size);
        mPaint.setColor(Color.parseColor("#76726f"));
        if (isBold)
            mPaint.setFakeBoldText(true);
        // for day of month, only draw text is not draw bound,so here we only use text bound width
        Rect tempRect = getTextBounds();
        // Measured once here, so changing fontSize later does not re-center the day number.
        textWidth = tempRect.right - tempRect.left ;
        textHeight = tempRect.bottom- tempRect.top ;
        
    }
    
    public void setLunarString(String lunar)
    {
    	lunarString = lunar;
    	// The lunar width and height are only measured here, so assigning lunarString directly
    	// would leave them at zero.
    	initLunarTextBounds();
    	
    }
    
    protected void draw(Canvas canvas, Rect bound)
    {
        mBound  = new Rect(bound);
        int currentColor ;
        if (lunarString == null)
        {
        	
        	if (mIsSelected)
        	{
        		// Saves the paint color and restores it after drawing, so the fill color does not
        		// carry over to the next draw.
        		currentColor = (int) mPaint.getColor();
        		mPaint.setColor(mContext.getResources().getColor(R.color.day_today));
        		canvas.drawRect(mBound, mPaint);
        		canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX() - (textWidth/2) , mBound.centerY()+ textHeight/2, mPaint);
        		mPaint.setColor(currentColor);		
        	}else
        	{
        		canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX() - (textWidth/2) , mBound.centerY()+ textHeight/2, mPaint);
        	}
        	        	
        }
        else
        {
          if (mIsSelected)
          {
        	  currentColor = (int) mPaint.getColor() ;
        	  mPaint.setColor(mContext.getResources().getColor(R.color.day_today));
        	  canvas.drawRect(mBound, mPaint);
        	  drawTextWithLunarString(canvas,bound,mIsSelected);
        	  mPaint.setColor(currentColor);
          }else{
        	  drawTextWithLunarString(canvas,bound,mIsSelected);
          }
        }
    
    }
    
    public void drawTextWithLunarString(Canvas canvas,Rect bound,boolean selected)
    {
    	 //阳历日期基线相对单元格中心的纵向比例
         float rate =  (float)(mContext.getResources().getInteger(R.integer.cell_day_baseline_rate_num)*1.0/mContext.getResources().getInteger(R.integer.cell_day_baseline_rate_den)) ;
     	
         mPaint.setTextSize(fontSize);
         //设置阳历日期字体颜色
         if (selected){
      	   mPaint.setColor(mContext.getResources().getColor(R.color.calendar_selected_text));
         }else if (isLunarHoliday || isSolarHoliday)
         {
        	 mPaint.setColor(mContext.getResources().getColor(R.color.calendar_holiday_text));
         }
         else
      	    mPaint.setColor(mContext.getResources().getColor(R.color.calendar_day));
         //画出阳历日期
         canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX() - (textWidth/2) ,  mBound.centerY() * rate , mPaint);
         //设置农历日期字体大小
         mPaint.setTextSize(lunarFontSize);
         //设置农历日期字体颜色
         if (selected){
        	   mPaint.setColor(mContext.getResources().getColor(R.color.calendar_selected_text));
         }else if (isLunarHoliday || isSolarHoliday)
         {
        	 mPaint.setColor(mContext.getResources().getColor(R.color.calendar_holiday_text));
         }
         else
        	 mPaint.setColor(mContext.getResources().getColor(R.color.calendar_lunar_text));
      
         // When the cell is at least as wide as the measured lunar text, the whole text is
         // centered; otherwise it is cut to the characters that fit.
         if (mBound.width() >= lunarTextWidth)
            canvas.drawText(lunarString,mBound.centerX() - (lunarTextWidth/2) , (mBound.centerY() * rate) + lunarTextHeight +2, mPaint);
         else {
             //径宽不够，只能画出一部分
             double avrageWidth = lunarTextWidth*1.0/lunarString.length();
             // Estimates the fit from an average character width: 60 px of lunar text over 3
             // characters is 20 px each, and a 45 px cell gives rint(2.25) = 2 characters, drawn
             // from the cell's left edge.
             int len = (int) Math.rint(mBound.width()/avrageWidth);
             canvas.drawText(lunarString, 0, len , mBound.centerX() - (mBound.width()/2), (mBound.centerY() * rate) + lunarTextHeight + 2,  mPaint);
         }
    }
    
    public int getDayOfMonth()
    {
        return mDayOfMonth ;
    }
    
    public Rect getTextBounds()
    {
    	Rect rect = new Rect();
    	String currentMonth = String.valueOf(mDayOfMonth) ;
    	mPaint.setTextSize(fontSize);
    	mPaint.getTextBounds(currentMonth, 0, currentMonth.length(), rect);
    	
    	return rect ;
    }
    
    public void initLunarTextBounds()
    {
    	if (lunarString != null)
    	{
    	  Rect rect = new Rect();
    	  mPaint.setTextSize(lunarFontSize);
    	  mPaint.getTextBounds(lunarString, 0, lunarString.length(), rect);
    	  lunarTextWidth = rect.right - rect.left ;
    	  lunarTextHeight = rect.bottom - rect.top ;
    	}
    }
    
    public boolean hitTest(int x, int y)
    {
        // A point outside the last drawn rectangle, or any point before the first draw, is a miss.
        boolean result = mBound != null ? mBound.contains(x,y) : false ;   
        return result ;
    }
    
    public boolean isSelectable()
    {
        return true ;
    }
    
    public void setCurrentSelection(boolean selected)
    {
    	if (selected)
        mIsSelected = true ;
    	else
    		mIsSelected = false;
    }
    
    public String toString()
    {
       // Reads the bound stored by draw.
       return String.valueOf(mDayOfMonth) + "(" + mBound.toString() + ")" ;
    }

	public void setLunarHoliday(boolean isLunarHoliday) {
		this.isLunarHoliday = isLunarHoliday;
	}

	public void setSolarHoliday(boolean isSolarHoliday) {
		this.isSolarHoliday = isSolarHoliday;
	}
}
