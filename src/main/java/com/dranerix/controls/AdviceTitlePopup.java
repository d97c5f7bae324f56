/*
 * Shows a dropdown list of actions, each row with an icon and a single-line title, in a
 * PopupWindow that holds a ListView. The adapter reads the shared mActionItems list. Callers add
 * items with addAction, register a listener and call show with an anchor view. Tapping a row
 * dismisses the popup first and then reports the tapped item and its position to the listener.
 */
package com.dranerix.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranerix.genshu.R;

import java.util.ArrayList;

/**
 * 标题栏右侧按钮下方弹出的下拉列表，每行显示 AdviceActionItem 的图标和标题；点击一行后关闭并通知监听者。
 */
public class AdviceTitlePopup extends PopupWindow {
	private Context mContext = null;
	private ListView mListView = null;
	/**
	 * Items in display order; ListView positions index straight into this list, so the adapter,
	 * the click handler and this list must stay in step.
	 */
	private ArrayList<AdviceActionItem> mActionItems = new ArrayList<AdviceActionItem>();
	private ActionItemAdapter mAdapter = new ActionItemAdapter();

	private OnItemOnClickListener mItemOnClickListener = null;
	public interface OnItemOnClickListener {
		void onItemClick(AdviceActionItem item, int position);
	}

	public AdviceTitlePopup(Context context, int width, int height) {
		super(context);
		mContext = context;
		setWidth(width);
		setHeight(height);
		// 点击外部或按返回键时关闭
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		// PopupWindow handles outside touches and back-key dismissal only when a background
		// drawable is set on older platform versions, so a transparent one is supplied here rather
		// than none.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View view = LayoutInflater.from(mContext).inflate(R.layout.control_title_popup, null);
		setContentView(view);
		mListView = (ListView) view.findViewById(R.id.title_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The popup closes before the listener runs, so the listener already sees it
				// dismissed.
				dismiss();
				if (mItemOnClickListener != null) {
					mItemOnClickListener.onItemClick(mActionItems.get(position), position);
				}
			}
		});
	}

	public void addAction(AdviceActionItem action) {
		// Null items are ignored, but duplicates are kept and shown as separate rows.
		if (action != null) {
			mActionItems.add(action);
			// Makes the ListView query getCount again and rebuild its rows, so items added after
			// construction, even while the popup is showing, appear.
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		mItemOnClickListener = onItemOnClickListener;
	}

	/**
	 * 在 anchor 下方弹出，右边与 anchor 对齐
	 */
	public void show(View anchor) {
		View view = getContentView();
		// Measuring with UNSPECIFIED gives the content's natural width; for example, an anchor 48
		// px wide and content 200 px wide give an x offset of -152, which lines up the right
		// edges.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		showAsDropDown(anchor, anchor.getWidth() - view.getMeasuredWidth(), 0);
	}

	/**
	 * Converts dp to pixels with the display density and truncates the result; at density 2.0,
	 * dip(44) is 88.
	 */
	private int dip(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mContext.getResources().getDisplayMetrics());
	}

	// 列表各行：左侧图标，右侧标题
	private class ActionItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mActionItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mActionItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView can only be a row built by this method, so the cast holds; new rows get
			// their fixed 44dp style once, and each call rebinds only the text and icon.
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = new TextView(mContext);
				textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						dip(44)));
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setPadding(dip(10), 0, dip(10), 0);
				textView.setCompoundDrawablePadding(dip(10));
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setSingleLine(true);
			}
			AdviceActionItem item = mActionItems.get(position);
			textView.setText(item.mTitle);
			Drawable icon = item.mDrawable;
			if (icon != null) {
				// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
				// to 24dp square first; a null icon also clears an icon left on a recycled row.
				icon.setBounds(0, 0, dip(24), dip(24));
			}
			textView.setCompoundDrawables(icon, null, null, null);
			return textView;
		}
	}
}
