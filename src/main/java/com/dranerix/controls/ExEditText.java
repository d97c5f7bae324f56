/*
 * Makes the compound drawables of an EditText act as buttons. setCompoundDrawables records the
 * bounds of each drawable, and when a finger lifts, onTouchEvent finds which drawable area holds
 * the point and passes the matching EDIT_BUTTON constant to the registered listener. Hit areas
 * come from padding, view size and each drawable's bounds. They are tested left, right, top,
 * bottom in that order, so where areas overlap the earlier side wins. When a listener is set, the
 * lift event is changed to a cancel before the base class handles it.
 */
package com.dranerix.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ExEditText extends EditText {

	private Drawable dBtnLeft; // 左边按钮
	private Drawable dBtnRight;
	private Drawable dBtnTop;
	private Drawable dBtnBottom;
	private Rect rLeftBounds; // 按钮位置
	private Rect rRightBounds;
	private Rect rTopBounds;
	private Rect rBottomBounds;

	public static final int EDIT_BUTTON_LEFT = 1;
	public static final int EDIT_BUTTON_RIGHT = 2;
	public static final int EDIT_BUTTON_TOP = 3;
	public static final int EDIT_BUTTON_BOTTOM = 4;

	private OnButtonClickListener onButtonClickListener = null;
	public interface OnButtonClickListener {
		void buttonClick(int buttonType);
	}

	public ExEditText(Context context) {
		super(context);
	}

	public ExEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		dBtnLeft = left;
		dBtnRight = right;
		dBtnTop = top;
		dBtnBottom = bottom;

		// New empty rectangles replace bounds kept from an earlier call, so removing a drawable
		// also removes its hit area.
		rLeftBounds = new Rect(0, 0, 0, 0);
		rRightBounds = new Rect(0, 0, 0, 0);
		rTopBounds = new Rect(0, 0, 0, 0);
		rBottomBounds = new Rect(0, 0, 0, 0);

		if (dBtnLeft != null) {
			rLeftBounds = dBtnLeft.getBounds();
		}
		if (dBtnRight != null) {
			rRightBounds = dBtnRight.getBounds();
		}
		if (dBtnTop != null) {
			rTopBounds = dBtnTop.getBounds();
		}
		if (dBtnBottom != null) {
			rBottomBounds = dBtnBottom.getBounds();
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			int intType = inButtonRect(x, y);
			// With no listener registered, the lift passes to the base class unchanged.
			if (intType > 0) {
				if (onButtonClickListener != null) {
					onButtonClickListener.buttonClick(intType);
					// 取消事件执行
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void finalize() throws Throwable {
		dBtnLeft = null;
		dBtnRight = null;
		dBtnTop = null;
		dBtnBottom = null;
		rLeftBounds = null;
		rRightBounds = null;
		rTopBounds = null;
		rBottomBounds = null;
		super.finalize();
	}

	private int inButtonRect(int x, int y) {
		// Each button spans [start, start + size), so an absent (zero-sized) one is never hit.
		if (x >= getPaddingLeft()
				&& x < (getPaddingLeft() + rLeftBounds.width())
				&& y >= getPaddingTop()
				&& y <= getHeight() - getPaddingBottom()) {
			return EDIT_BUTTON_LEFT;
		} else if (x >= getWidth() - getPaddingRight() - rRightBounds.width()
				&& x < getWidth() - getPaddingRight()
				&& y >= getPaddingTop()
				&& y <= getHeight() - getPaddingBottom()) {
			// Example: width 300, right padding 10 and a right drawable 40 wide give a hit area
			// from x 250 to 289.
			return EDIT_BUTTON_RIGHT;
		} else if (x >= getPaddingLeft()
				&& x <= getWidth() - getPaddingRight()
				&& y >= getPaddingTop()
				&& y < (getPaddingTop() + rTopBounds.height())) {
			return EDIT_BUTTON_TOP;
		} else if (x >= getPaddingLeft()
				&& x <= getWidth() - getPaddingRight()
				&& y >= getHeight() - getPaddingBottom() - rBottomBounds.height()
				&& y < getHeight() - getPaddingBottom()) {
			return EDIT_BUTTON_BOTTOM;
		} else {
			// Zero means the point lies on no button, and onTouchEvent treats it as a normal
			// touch.
			return 0;
		}
	}

	public void setOnButtonClickListener(OnButtonClickListener onBtnClickListener) {
		onButtonClickListener = onBtnClickListener;
	}
}
