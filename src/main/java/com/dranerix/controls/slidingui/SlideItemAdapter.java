/*
 * Highlights one row of a SimpleAdapter list: setSelectItemIndex stores an index and refreshes the
 * list, and getView paints the matching row translucent blue and every other row transparent.
 */
package com.dranerix.controls.slidingui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 左侧菜单列表的适配器，选中的行使用不同的背景色；初始时没有选中行（-1）。
 * getItem 返回调用者传入的 Map（LeftFragment 中为 HashMap）。
 */
public class SlideItemAdapter extends SimpleAdapter {
	private int mSelectItemIndex = -1;

	public SlideItemAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	public int getSelectItemIndex() {
		return mSelectItemIndex;
	}

	public void setSelectItemIndex(int intIndex) {
		mSelectItemIndex = intIndex;
		// Refreshing repaints the rows on screen; an index outside the data range highlights
		// nothing.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// 标记选中的行
		view.setBackgroundColor(position == mSelectItemIndex ? Color.parseColor("#663399FF") : Color.TRANSPARENT);
		return view;
	}
}
