/*
 * Draws a highlight rectangle with a translucent dark mask over the rest of the screen. setValue
 * stores the rectangle and paint settings and builds four mask strips around it, sized from the
 * display metrics. onDraw fills the strips and then draws the rectangle. setValue must be called
 * before the first draw, because the strips exist only after it runs.
 */
package com.dranerix.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

public class RectangleView extends View {
	private Paint paint;
	private Paint paint2;
	private Context mContext = null;

	Rect paintRect;
	Rect paintEdgeTopRect;
	Rect paintEdgeBottomRect;
	Rect paintEdgeLeftRect;
	Rect paintEdgeRightRect;
	
	int paintColor = Color.GREEN;
	int paintEdgeColor = 0x66000000;
	
	Paint.Style paintStyle = Paint.Style.STROKE;
	Paint.Style paintEdgeStyle = Paint.Style.FILL;
	int paintStrokeWidth = 4;

	public RectangleView(Context context) {
		super(context);
		mContext = context;
		paint = new Paint();
		paint2 = new Paint();

		paintRect = new Rect(0, 0, 1, 1);
	}

	/**
	 * The shorter overloads reuse the color, style and stroke from the previous call.
	 */
	public void setValue(Rect rect){
		setValue(rect, paintColor, paintStyle, paintStrokeWidth);
	}

	public void setValue(Rect rect, int newColor){
		setValue(rect, newColor, paintStyle, paintStrokeWidth);
	}
	
	public void setValue(Rect rect, int newColor, Paint.Style newStyle) {
		setValue(rect, newColor, newStyle, paintStrokeWidth);
	}
	
	public void setValue(Rect rect, int newColor, Paint.Style newStyle, int newStroke) {
		// 获取屏幕相关的分辨率系数
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

		// The caller's Rect is kept rather than copied, so changing it later moves the outline but
		// not the strips, which were built from its values here.
		paintRect = rect;
		paintColor = newColor;
		paintStyle = newStyle;
		paintStrokeWidth = newStroke;
		
		paint.setColor(paintColor); // 设置画笔颜色
		paint.setStyle(paintStyle);// 设置填充样式
		paint.setStrokeWidth(paintStrokeWidth);// 设置画笔宽度

		// 设置边缘矩形块
		paintEdgeTopRect = new Rect(0, 0, dm.widthPixels, rect.top);
		// Example: for rect (100,200,400,500) on a 1080 by 1920 display, the strips are
		// (0,0,1080,200) on top, (0,500,1080,1920) below, (0,200,99,500) on the left and
		// (401,200,1080,500) on the right.
		paintEdgeBottomRect = new Rect(0, rect.bottom, dm.widthPixels, dm.heightPixels);
		paintEdgeLeftRect = new Rect(0, rect.top, rect.left - 1, rect.bottom);
		paintEdgeRightRect = new Rect(rect.right + 1, rect.top, dm.widthPixels, rect.bottom);

		paint2.setColor(paintEdgeColor); // 设置半透明的背景
		paint2.setStyle(paintEdgeStyle);// 设置填充样式
	}
	
	@Override
	// 这个方法就是绘图的方法
	protected void onDraw(Canvas canvas) {
		// The mask is drawn first and the rectangle last, so the outline stays on top.
		canvas.drawRect(paintEdgeTopRect, paint2);
		canvas.drawRect(paintEdgeBottomRect, paint2);
		canvas.drawRect(paintEdgeLeftRect, paint2);
		canvas.drawRect(paintEdgeRightRect, paint2);
		canvas.drawRect(paintRect, paint);// 画出矩形
	}
}
