/*
 * Shows queued text messages one at a time, centred in white on a filled rectangle, each for at
 * least displayDuration milliseconds. Adding and taking messages both lock the list itself.
 */
package com.dallatec.waveform;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.LinkedList;

public final class MessageOverlay {
	LinkedList messageQueue = new LinkedList();
	long shownTime = 0L;
	long displayDuration = 1500L;
	String currentMessage = null;
	Paint paint = new Paint();
	Rect bounds = new Rect();

	private void setBounds(Rect paramRect)
	{
		this.bounds.set(paramRect);
	}

	private boolean isIdle()
	{
		return (this.currentMessage == null) && (this.messageQueue.isEmpty());
	}

	private void drawMessages(Canvas paramCanvas)
	{
		// A queued message replaces the current one only after 1500 ms; if shown at time 10000,
		// the next one appears on the first draw at or after 11500.
		if (!messageQueue.isEmpty()) {
				if(currentMessage == null)
				{
					synchronized (messageQueue) {
						currentMessage = (String)messageQueue.poll();
						new StringBuilder("drawPreviousAndNext currMsg=").append(currentMessage);
						shownTime = System.currentTimeMillis();
					}
				}
				else if(System.currentTimeMillis() - shownTime >= displayDuration)
				{
					synchronized (messageQueue) {
						currentMessage = (String)messageQueue.poll();
						shownTime = System.currentTimeMillis();
						new StringBuilder("drawPreviousAndNext currMsg=").append(currentMessage);
					}
				}
		}
		else {
			// With the queue empty, the last message stays up for the same duration and is then
			// cleared; a shownTime of 0 makes the test pass at once.
			if(System.currentTimeMillis() - shownTime >= displayDuration)
			{
				currentMessage = null;
				shownTime = 0L;
			}
		}
		
		if(currentMessage != null)
		{
			new StringBuilder("drawPNmsg currMsg=").append(currentMessage);
			paint.setColor(-16777216);
			paramCanvas.drawRect(bounds, paint);
			paint.setColor(-1);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(30.0F);
			paramCanvas.drawText(currentMessage, 
					bounds.centerX(), bounds.centerY(), paint);
		}
		return;
	}

	private void drawCurrentMessage(Canvas paramCanvas)
	{
		this.paint.setColor(-16777216);
		paramCanvas.drawRect(this.bounds, this.paint);
		this.paint.setColor(-1);
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setTextSize(30.0F);
		paramCanvas.drawText(this.currentMessage, this.bounds.centerX(),
				this.bounds.centerY(), this.paint);
	}

	private void enqueue(String paramString)
	{
		synchronized (this.messageQueue) {
			this.messageQueue.add(paramString);
		}
	}
}
