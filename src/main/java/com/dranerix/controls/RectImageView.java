/*
 * An ImageView that reports taps in image pixel coordinates. openImageBitmap decodes a raw
 * resource and records its size, and initMatrixImageToFit records the view size once layout is
 * done. Both must run before a tap is mapped, since the mapping divides by the view size.
 * onTouchEvent stores the down point and the time of the previous lift, and it calls the listener
 * only on a short, still tap.
 */
package com.dranerix.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class RectImageView extends ImageView {
	private int viewWidth;
	private int viewHeight;
	private int imageWidth;
	private int imageHeight;

	private OnValidClickListener validClickListener = null;
	public interface OnValidClickListener {
		void validClick(float touchx, float touchy);
	}

	// 过程控制变量
	private PointF start = new PointF();
	/**
	 * This starts 1 ms after the epoch, so the very first lift always passes the 2000 ms gap test.
	 */
	private Date startDate = new Date(1);

	public RectImageView(Context context) {
		super(context);
	}

	public RectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void openImageBitmap(int intRID) {
		InputStream buf = getResources().openRawResource(intRID);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		Bitmap btp = BitmapFactory.decodeStream(buf, null, options);
		try {
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageWidth = btp.getWidth();
		imageHeight = btp.getHeight();

		this.setImageBitmap(btp);
	}

	public void initMatrixImageToFit() {
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventid = event.getAction() & MotionEvent.ACTION_MASK;

		switch (eventid) {
		// 当手指按下时记录坐标点作为起始位置
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			break;
		// 当手指抬起时判断是否为有效点击（距上次抬起超过2秒且移动不超过10像素）
		case MotionEvent.ACTION_UP:
			Date curDate = new Date();
			long diff = curDate.getTime() - startDate.getTime();
			// The time is updated on every lift, accepted or not, so a rejected tap also restarts
			// the wait.
			startDate = curDate;

			if (validClickListener != null && diff > 2000) {
				if (Math.abs(event.getX() - start.x) <= 10.0f && Math.abs(event.getY() - start.y) <= 10.0f){
					float floatX = event.getX();
					float floatY = event.getY();
					
					// 换算为图片上的坐标
					float floatAbsX = imageWidth * floatX / viewWidth;
					// The mapping is linear and assumes the image fills the view. A 1000 px wide
					// image in a 500 px view maps touch x 100 to image x 200.
					float floatAbsY = imageHeight * floatY / viewHeight;

					validClickListener.validClick(floatAbsX, floatAbsY);
				}
			}
			break;
		default:
			break;
		}

		// Every event is consumed, so the rest of the gesture after ACTION_DOWN keeps arriving
		// here.
		return true;
	}

	public void setOnValidClickListener(OnValidClickListener onValidClickListener) {
		validClickListener = onValidClickListener;
	}
}
