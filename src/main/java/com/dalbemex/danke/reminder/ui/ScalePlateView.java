/*
 * Draws a bold label centred in the view plus a bracket-shaped scale bar along its bottom edge: a
 * 5-pixel-high bar of the set width with 10-pixel ticks at each end. setPlateParams stores the bar
 * width and label and widens the view to fit whichever is wider, and onDraw centres both
 * horizontally.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScalePlateView extends TextView {
	private Context mContext;
	private Paint mPaint;
	/**
	 * Width of each end tick, also the margin added on each side when the label is wider than the
	 * bar.
	 */
	private float leftPadding = 5;
	private float mWidth;
	private String drawString = "";

	public ScalePlateView(Context context) {
		super(context);
		initParms(context);
	}

	public ScalePlateView(Context context, AttributeSet attrs){
		super(context, attrs);
		initParms(context);
	}

	public ScalePlateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParms(context);
	}

	private void initParms(Context context) {
		mContext = context;
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(14);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setAntiAlias(true); 
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float disWidth = getWidth();
		float disHeight = getHeight();
		// Left edge that centres the bar; a 200-wide view with a 120 bar starts it at 40.
		float halfDiffWidth = (getWidth() - mWidth)/2f;
		canvas.drawText(drawString, disWidth/2f, disHeight/2f, mPaint);
		//left
		canvas.drawRect(halfDiffWidth,disHeight - 10, halfDiffWidth +leftPadding, disHeight, mPaint);
		canvas.drawRect(halfDiffWidth, disHeight - 5, halfDiffWidth +mWidth, disHeight, mPaint);
		canvas.drawRect(halfDiffWidth +mWidth- leftPadding , disHeight -10, halfDiffWidth +mWidth, disHeight, mPaint);
		
	}
	
	
	public void setPlateParams(float width, String text) {
		this.mWidth = width;
		drawString = text;
		float fontWidth = mPaint.measureText(drawString);
		//判断是否文字大于长度值
		if(width > fontWidth){
			setWidth((int)width);				
		}else{
			setWidth((int)(2*leftPadding + fontWidth));
		}
		
	}

}
