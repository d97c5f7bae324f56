/*
 * Lays a menu view underneath a content view in a FrameLayout. Opening moves the content right by
 * the view width minus mBehindOffset using translationX, and moves the menu by mBehindScrollScale
 * times the distance still left to travel. mMenuShowing is the single open/closed flag: showMenu,
 * showContent and toggle set it and updateOffset repositions the views at once, whatever animate
 * says. Touches pass through onInterceptTouchEvent, which decides on ACTION_DOWN whether a drag
 * may start; onTouchEvent then moves the content with the finger, and finishTouch settles on open
 * or closed. dispatchDraw draws the fade and shadow over the children.
 */
package com.dranerix.controls.slidingui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：菜单在下层，内容在上层。显示菜单时内容右移，只留出 behindOffset 像素的内容在屏幕右侧。
 * 只实现左侧菜单（mode 0）；状态立即改变，没有动画。
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private View mMenu = null;
	private View mContent = null;

	private int mMode = LEFT;
	/**
	 * Pixels of content left visible on the right when open; it is also the menu's right margin.
	 */
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable = null;
	private Drawable mSecondaryShadowDrawable = null;
	private boolean mFadeEnabled = true;
	private float mFadeDegree = 0f;
	private float mBehindScrollScale = 0f;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing = false;

	// 拖动过程控制变量
	private final int mTouchSlop;
	private final int mTouchMargin;
	private final Paint mFadePaint = new Paint();
	/**
	 * Finger position and content offset at ACTION_DOWN; drags are measured from these.
	 */
	private float mDownX, mDownY, mStartOffset;
	/**
	 * mTracking means the gesture began where a drag is allowed; mDragging means its horizontal
	 * movement has passed the touch slop.
	 */
	private boolean mTracking = false;
	private boolean mDragging = false;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 边缘触发区域宽 48dp
		mTouchMargin = (int) (48 * context.getResources().getDisplayMetrics().density);
		mFadePaint.setColor(Color.BLACK);
		setWillNotDraw(false);
	}

	/**
	 * 设置下层的菜单视图
	 */
	public void setMenu(View view) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = view;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// 菜单宽度为整个宽度减去留给内容的 behindOffset
		params.rightMargin = mBehindOffset;
		// Index 0 keeps the menu beneath the content in drawing order, even when the content was
		// added first.
		addView(mMenu, 0, params);
		updateOffset();
	}

	public View getMenu() {
		return mMenu;
	}

	/**
	 * 设置上层的内容视图，总是铺满整个区域
	 */
	public void setContent(View view) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = view;
		addView(mContent, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		updateOffset();
	}

	public View getContent() {
		return mContent;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public int getMode() {
		return mMode;
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		if (mMenu != null) {
			((FrameLayout.LayoutParams) mMenu.getLayoutParams()).rightMargin = offset;
			mMenu.requestLayout();
		}
		updateOffset();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * 右侧菜单的阴影，只有左侧菜单时仅保存
	 */
	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawable = getContext().getResources().getDrawable(resId);
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		updateOffset();
	}

	/**
	 * 为 false 时不能用手势打开菜单（已打开的菜单仍可点击或拖动内容关闭）
	 */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		mMenuShowing = true;
		updateOffset();
	}

	/**
	 * 只有左侧菜单，次菜单即为左侧菜单
	 */
	public void showSecondaryMenu(boolean animate) {
		showMenu(animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		updateOffset();
	}

	// 菜单完全打开时内容的偏移量
	private int getMenuWidth() {
		// With a width of 1080 and an offset of 200 this is 880; before layout the width is 0, so
		// it is 0.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	// 按当前状态放置内容
	private void updateOffset() {
		setContentOffset(mMenuShowing ? getMenuWidth() : 0);
	}

	/**
	 * 内容右移 offset 像素，菜单按 behindScrollScale 随之移动
	 */
	private void setContentOffset(float offset) {
		if (mContent != null) {
			mContent.setTranslationX(offset);
		}
		if (mMenu != null) {
			int intMenuWidth = getMenuWidth();
			// The menu is hidden while the content covers it fully, so it is not drawn underneath.
			mMenu.setVisibility(offset > 0 || mMenuShowing ? View.VISIBLE : View.INVISIBLE);
			// With a menu width of 880 and a scale of 0.25, the menu sits at -220 when closed and
			// at 0 when fully open, so it travels a quarter as far as the content.
			mMenu.setTranslationX(-(intMenuWidth - offset) * mBehindScrollScale);
		}
		invalidate();
	}

	private float getContentOffset() {
		return mContent == null ? 0 : mContent.getTranslationX();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 宽度变化后重新放置内容
		if (!mDragging) {
			updateOffset();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float offset = getContentOffset();
		if (offset <= 0 || mContent == null) {
			return;
		}
		// 菜单未完全打开时按比例加暗
		int intMenuWidth = getMenuWidth();
		if (mFadeEnabled && mFadeDegree > 0 && intMenuWidth > 0) {
			float fraction = Math.min(1f, offset / intMenuWidth);
			// Alpha falls linearly as the menu opens: a degree of 0.4 at half open gives
			// 0.4*255*0.5 = 51, and fully open gives 0.
			mFadePaint.setAlpha((int) (mFadeDegree * 255 * (1 - fraction)));
			canvas.drawRect(0, 0, offset, getHeight(), mFadePaint);
		}
		// 内容左侧的阴影
		if (mShadowDrawable != null && mShadowWidth > 0) {
			// The shadow fills the mShadowWidth pixels just left of the content's left edge.
			mShadowDrawable.setBounds((int) offset - mShadowWidth, 0, (int) offset, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	// 按下位置能否开始拖动
	private boolean canStartDrag(float x) {
		if (mMenuShowing) {
			// 菜单打开时，只处理露出的内容部分
			return x >= getContentOffset();
		}
		if (!mSlidingEnabled || mContent == null || mMenu == null) {
			return false;
		}
		switch (mTouchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			// In margin mode a drag may start within 48dp of the left edge, or within the shadow
			// width if that is larger.
			return x <= Math.max(mTouchMargin, mShadowWidth);
		default:
			return false;
		}
	}

	// 水平移动超过阈值则开始拖动
	private void checkDragStart(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// Horizontal movement must pass the slop and be larger than the vertical movement, so
		// vertical scrolling in the content is left alone.
		if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mDragging = true;
			// The menu is made visible as soon as a drag starts, so it shows under the moving
			// content.
			mMenu.setVisibility(View.VISIBLE);
		}
	}

	// 手指抬起：拖动则按方向决定打开或关闭，点击露出的内容则关闭
	private void finishTouch(MotionEvent ev) {
		checkDragStart(ev);
		if (mDragging) {
			// Only the direction from the down point counts, with no distance threshold: any
			// rightward drag opens the menu, and a leftward or zero one closes it.
			if (ev.getX() - mDownX > 0) {
				showMenu(false);
			} else {
				showContent(false);
			}
		} else if (mMenuShowing) {
			// A tap without a drag on the exposed content closes an open menu.
			showContent(false);
		}
		mTracking = false;
		mDragging = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartOffset = getContentOffset();
			mDragging = false;
			mTracking = canStartDrag(mDownX);
			// 菜单打开时，露出的内容部分的触摸全部由本控件处理
			return mTracking && mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			if (mTracking) {
				checkDragStart(ev);
				// Once a drag starts this returns true, so the child gets a cancel and the rest of
				// the gesture comes to onTouchEvent.
				return mDragging;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTracking) {
				checkDragStart(ev);
				if (mDragging) {
					// A drag first detected on UP is finished here, because this UP event will not
					// reach onTouchEvent.
					finishTouch(ev);
					return true;
				}
			}
			mTracking = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			mDragging = false;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false when not tracking lets the events go back up to the parent.
		if (!mTracking) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (mDragging) {
				// 内容跟随手指移动
				float offset = mStartOffset + ev.getX() - mDownX;
				// The offset is clamped between closed (0) and fully open.
				setContentOffset(Math.max(0, Math.min(getMenuWidth(), offset)));
			}
			break;
		case MotionEvent.ACTION_UP:
			finishTouch(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			mDragging = false;
			// A cancelled gesture puts the content back at the position for the current state.
			updateOffset();
			break;
		}
		return true;
	}
}
