/*
 * Keeps its own Matrix on an ImageView. fitImage sets a fit-and-centre base transform whenever the
 * bitmap or the view size changes. Pinches scale that matrix around the focus point and
 * single-finger drags translate it, and fixTranslation then pulls the image back into place.
 * mSaveScale tracks zoom relative to the fitted size and is kept between 1 and mMaxZoom. On
 * release, a short tap is mapped back through the inverse matrix to bitmap pixel coordinates and
 * reported only if it lands on the image.
 */
package com.dranerix.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 云图显示控件：图片按比例适应控件大小并居中，双指缩放（最大为适应大小的 maxZoom 倍），单指拖动；
 * 有效点击（单指、移动不超过10像素、期间没有缩放）按图片像素坐标通知监听者。
 */
public class ImageMultView extends ImageView {
	private Matrix mMatrix = new Matrix();
	/**
	 * Bitmap size in pixels; zero means no bitmap, which skips fitting and ignores taps.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	// 相对于适应大小的缩放倍数
	private float mSaveScale = 1f;
	private float mMaxZoom = 3f;

	private ScaleGestureDetector mScaleDetector;

	private OnValidClickListener validClickListener = null;
	public interface OnValidClickListener {
		void validClick(float x, float y);
	}

	// 过程控制变量
	private PointF start = new PointF();
	private PointF last = new PointF();
	private boolean mScaled = false;

	public ImageMultView(Context context) {
		super(context);
		init(context);
	}

	public ImageMultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageMultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The scale is clamped first and the factor rebuilt from it: at mSaveScale 2.5, a
				// factor of 1.5 and a maximum of 3, newScale is 3 and the applied factor is 1.2.
				float newScale = Math.max(1f, Math.min(mMaxZoom, mSaveScale * factor));
				factor = newScale / mSaveScale;
				mSaveScale = newScale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The size is recorded because fitImage and tap mapping both work in bitmap pixels.
		imageWidth = bm == null ? 0 : bm.getWidth();
		imageHeight = bm == null ? 0 : bm.getHeight();
		fitImage();
	}

	public void setMaxZoom(float maxZoom) {
		// Values below 1 become 1, which stops zooming in beyond the fitted size.
		mMaxZoom = Math.max(1f, maxZoom);
	}

	public void setOnValidClickListener(OnValidClickListener onValidClickListener) {
		validClickListener = onValidClickListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * 图片按比例缩放到控件内并居中，缩放倍数复位
	 */
	private void fitImage() {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Before layout the view is 0x0, so fitting waits until onSizeChanged calls this again.
		if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// For a 1080x1920 view and a 2000x1000 image, scale is min(0.54, 1.92) = 0.54, so the
		// image shows at 1080x540 and is moved down by (1920-540)/2 = 690.
		float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
		mSaveScale = 1f;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((viewWidth - imageWidth * scale) / 2, (viewHeight - imageHeight * scale) / 2);
		setImageMatrix(mMatrix);
	}

	/**
	 * 图片小于控件时居中，大于控件时不留空白
	 */
	private void fixTranslation() {
		// Maps the bitmap bounds through the current matrix to get the image's on-screen
		// rectangle.
		RectF rect = new RectF(0, 0, imageWidth, imageHeight);
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(fixDelta(rect.left, rect.right, getWidth()), fixDelta(rect.top, rect.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	/**
	 * Gives the shift along one axis. A span of 100..700 in a 1000 px view fits, so it returns
	 * 200-100 = 100 and the image is centred at 200..800. A larger span of 100..1600 returns -100
	 * to close the gap on the left.
	 */
	private float fixDelta(float min, float max, float viewSize) {
		if (max - min <= viewSize) {
			return (viewSize - (max - min)) / 2 - min;
		}
		if (min > 0) {
			return -min;
		}
		if (max < viewSize) {
			return viewSize - max;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector gets every event first, so isInProgress is current before the MOVE branch
		// checks it.
		mScaleDetector.onTouchEvent(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 当手指按下时记录坐标点作为起始位置
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			last.set(start);
			mScaled = false;
			break;
		// 第二个手指按下，本次触摸不再算作点击
		case MotionEvent.ACTION_POINTER_DOWN:
			mScaled = true;
			break;
		// 单指拖动图片
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
			}
			// last is updated even during a pinch, so a drag that continues afterwards does not
			// jump.
			last.set(event.getX(), event.getY());
			break;
		// 松开一个手指后从剩下的手指位置继续拖动
		case MotionEvent.ACTION_POINTER_UP:
			// Picks a pointer that is still down: if pointer 0 lifted, use pointer 1, otherwise
			// pointer 0.
			int intIndex = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(intIndex), event.getY(intIndex));
			break;
		// 当手指抬起时判断是否为有效点击（单指且移动不超过10像素）
		case MotionEvent.ACTION_UP:
			// It is a tap only if no second finger went down, a bitmap is set, and the finger
			// ended within 10 px of the down point on both axes.
			if (validClickListener != null && !mScaled && imageWidth > 0
					&& Math.abs(event.getX() - start.x) <= 10.0f && Math.abs(event.getY() - start.y) <= 10.0f) {
				// 用逆矩阵换算为图片上的坐标
				Matrix inverse = new Matrix();
				if (mMatrix.invert(inverse)) {
					float[] pts = new float[] { event.getX(), event.getY() };
					inverse.mapPoints(pts);
					// Taps in the letterbox margins map outside the bitmap's range and are not
					// reported.
					if (pts[0] >= 0 && pts[0] <= imageWidth && pts[1] >= 0 && pts[1] <= imageHeight) {
						validClickListener.validClick(pts[0], pts[1]);
					}
				}
			}
			break;
		default:
			break;
		}

		// 消费所有事件，保证按下之后能收到抬起
		return true;
	}
}
