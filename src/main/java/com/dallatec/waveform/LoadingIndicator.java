/*
 * Draws a loading message. show stores the text and start time, and each draw paints a black box
 * with the text centred and a row of dots below it. The text is cleared, which stops drawing, only
 * once active is false and more than timeout milliseconds have passed since show.
 */
package com.dallatec.waveform;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public final class LoadingIndicator {

	String text;
	int dotCount = 1;
	Paint paint = new Paint();
	Rect bounds = new Rect();
	boolean active = false;
	long startTime = 0;
	long timeout = 1500;
	
	private void setBounds(Rect rect){
		bounds.set(rect);
	}
	
	public final void show(String str){
		
		if(active){
			reset();
		}
		
		text = str;
		dotCount = 1;
		active = true;
		startTime = System.currentTimeMillis();		
	}
	
	private void stop(){
		active = false;
	}
	
	private void reset(){
		text = null;
		dotCount = 1;
	}
	
	public final boolean isEmpty(){
		return text == null;
	}
	
	private void draw(Canvas canvas){
		
		if(text != null){
			paint.setColor(Color.BLACK);
			canvas.drawRect(bounds, paint);
			
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(30);
			canvas.drawText(text, bounds.centerX(), bounds.centerY(), paint);
			
			paint.setTextSize(5);
			StringBuffer buf = new StringBuffer();
			for(int i=0;i<dotCount;i++){
				buf.append(".");
			}
			canvas.drawText(buf.toString(), bounds.centerX(), bounds.centerY() + 10, paint);
			
			// The dot row grows by one per draw and wraps from 10 back to 1.
			dotCount ++;
			if(dotCount > 10)
				dotCount = 1;
			
			if(System.currentTimeMillis() - startTime > timeout && !active){
				reset();
			}			
		}
	}
}
