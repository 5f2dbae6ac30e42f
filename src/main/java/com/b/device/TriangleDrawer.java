/*
 * Fills an isosceles triangle inside a given rectangle on an Android Canvas, with the direction
 * code choosing which rectangle edge holds the base and where the apex sits. The white and red
 * helpers fix the color and forward to drawTriangle. buildTrianglePath computes the same vertices
 * but returns the Path instead of drawing it.
 */
package com.b.device;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final public class TriangleDrawer
{
	
	/**
	 * Direction codes 0 to 3 are accepted by drawTriangle and buildTrianglePath; any other value
	 * falls to the empty default branch.
	 */
	final static int DIR_UP=0;
	final static int DIR_RIGHT=1;
	final static int DIR_DOWN=2;
	final static int DIR_LEFT=3;
	/**
	 * 用白色画 DIR_UP 方向的等腰三角形
	 * 
	 * @param canvas
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param paint
	 */
	private static void drawWhiteUp(Canvas canvas,float left, float top, float right, float bottom,	
			Paint paint)
	{
		drawTriangle(canvas, DIR_UP, left, top, right, bottom, 0xFFFFFFFF, paint);
	}
	private static void drawWhiteDown(Canvas canvas,float left, float top, float right, float bottom,	
			Paint paint)
	{
		drawTriangle(canvas, DIR_DOWN, left, top, right, bottom, 0xFFFFFFFF, paint);
	}
	public static void drawRedRight(Canvas canvas,float left, float top, float right, float bottom,	
			Paint paint)
	{
		drawTriangle(canvas, DIR_RIGHT, left, top, right, bottom, 0xFFFF0000, paint);
	}
	public static void drawRedLeft(Canvas canvas,float left, float top, float right, float bottom,	
			Paint paint)
	{
		drawTriangle(canvas, DIR_LEFT, left, top, right, bottom, 0xFFFF0000, paint);
	}
	/**
	 * 
	 * @param canvas 要绘制的Canvas
	 * @param direction 画等腰三角形的方向
	 * @param left 区域左边
	 * @param top 区域上边
	 * @param right 区域右边
	 * @param bottom 区域下边
	 * @param color 等腰三角形的颜色
	 * @param paint 画笔
	 */
	public static void drawTriangle(Canvas canvas, int direction,float left, float top, float right, float bottom,int color, Paint paint)
	{
		// The caller's color is saved and restored after drawing, but the style stays FILL when
		// the method returns.
		int preColor=paint.getColor();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		float x1=0;
		float y1=0;
		float x2=0;
		float y2=0;
		float x3=0;
		float y3=0;
		Path trianglePath=new Path();
		trianglePath.setFillType(Path.FillType.WINDING);
		switch(direction)
		{
			// Apex at the middle of the left edge, base along the right edge: for left 0, top 0,
			// right 10, bottom 20 the vertices are (0,10), (10,0), (10,20).
			case DIR_UP:
				x1=left;
				y1=top+(bottom-top)/2;
				x2=right;
				y2=top;
				x3=right;
				y3=bottom;
				break;
			// Base along the bottom edge, apex at the top center.
			case DIR_RIGHT:
				x1=left;
				y1=bottom;
				x2=right;
				y2=bottom;
				x3=left+(right-left)/2;
				y3=top;
				break;
			// Base along the left edge, apex at the middle of the right edge.
			case DIR_DOWN:
				x1=left;
				y1=top;
				x2=right;
				y2=top+(bottom-top)/2;
				x3=left;
				y3=bottom;
				break;
			// Base along the top edge, apex at the bottom center.
			case DIR_LEFT:
				x1=left;
				y1=top;
				x2=right;
				y2=top;
				x3=left+(right-left)/2;
				y3=bottom;
				break;
			// Unknown directions leave every vertex at 0, so the path collapses to (0,0) and fills
			// nothing.
			default:
					
		}
		trianglePath.moveTo(x1, y1);
		trianglePath.lineTo(x2, y2);
		trianglePath.lineTo(x3,y3);
		trianglePath.close();
		canvas.drawPath(trianglePath, paint);
		paint.setColor(preColor);
	}
	private static Path buildTrianglePath(float left, float top, float right, float bottom,int direction)
	{
		float x1=0;
		float y1=0;
		float x2=0;
		float y2=0;
		float x3=0;
		float y3=0;
		Path trianglePath=new Path();
		trianglePath.setFillType(Path.FillType.WINDING);
		// This vertex table matches drawTriangle's, so the two keep agreeing only if edited
		// together.
		switch(direction)
		{
			case DIR_UP:
				x1=left;
				y1=top+(bottom-top)/2;
				x2=right;
				y2=top;
				x3=right;
				y3=bottom;
				break;
			case DIR_RIGHT:
				x1=left;
				y1=bottom;
				x2=right;
				y2=bottom;
				x3=left+(right-left)/2;
				y3=top;
				break;
			case DIR_DOWN:
				x1=left;
				y1=top;
				x2=right;
				y2=top+(bottom-top)/2;
				x3=left;
				y3=bottom;
				break;
			case DIR_LEFT:
				x1=left;
				y1=top;
				x2=right;
				y2=top;
				x3=left+(right-left)/2;
				y3=bottom;
				break;
			default:
					
		}
		trianglePath.moveTo(x1, y1);
		trianglePath.lineTo(x2, y2);
		trianglePath.lineTo(x3,y3);
		trianglePath.close();
		return trianglePath;
	}
}
