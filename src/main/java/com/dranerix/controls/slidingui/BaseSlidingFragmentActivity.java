/*
 * Routes the activity's views through one SlidingMenu created in onCreate. The setContentView
 * variants fill its content slot and the setBehindContentView variants fill its menu slot. The
 * SlidingMenu becomes the window content once, either on the first setContentView or in
 * onPostCreate. findViewById searches both slots before the window, and the toggle and show
 * methods forward to the SlidingMenu with animate set to true. super.onCreate must have run before
 * either setter is called, because the setters use mSlidingMenu.
 */
package com.dranerix.controls.slidingui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * 带侧滑菜单的 FragmentActivity：setContentView 设置上层内容，setBehindContentView 设置下层菜单。
 * 两者都放在同一个 SlidingMenu 中，SlidingMenu 在第一次 setContentView 时成为窗口的内容。
 */
public class BaseSlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {
	private SlidingMenu mSlidingMenu = null;
	// SlidingMenu 是否已经放入窗口
	private boolean mAttached = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// 没有调用过 setContentView 时也显示菜单
		attachSlidingMenu();
	}

	private void attachSlidingMenu() {
		if (!mAttached) {
			// The flag is set so the SlidingMenu goes into the window only once; later
			// setContentView calls only swap the view inside it.
			mAttached = true;
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int id) {
		setContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, null);
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		// params are not used; SlidingMenu always gives the content MATCH_PARENT.
		mSlidingMenu.setContent(v);
		attachSlidingMenu();
	}

	/**
	 * 先查内容，再查菜单；菜单视图在放入窗口之前也能查到（如 Fragment 的容器 main_left_fragment）
	 */
	@Override
	public <T extends View> T findViewById(int id) {
		// mSlidingMenu is null until onCreate runs, and then the lookup goes straight to the
		// window.
		if (mSlidingMenu != null) {
			View[] views = new View[] { mSlidingMenu.getContent(), mSlidingMenu.getMenu() };
			for (View parent : views) {
				T view = parent == null ? null : parent.<T>findViewById(id);
				if (view != null) {
					return view;
				}
			}
		}
		return super.findViewById(id);
	}

	@Override
	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setBehindContentView(View v) {
		setBehindContentView(v, null);
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		// params are not used; SlidingMenu.setMenu builds the menu's own layout params.
		mSlidingMenu.setMenu(v);
	}

	/**
	 * 没有 ActionBar（无标题主题），不需要处理
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle(true);
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent(true);
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu(true);
	}

	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showSecondaryMenu(true);
	}
}
