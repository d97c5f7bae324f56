/*
 * Binds book store rows through SimpleAdapter's usual from/to mapping, then replaces the cover
 * ImageView's content when the row's map holds a Bitmap under "ItemBitmap". A scaled copy of each
 * original bitmap is cached, so scrolling back over a row reuses it instead of scaling again.
 */
package com.dranerix.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.dranerix.genshu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 书城书架的适配器：有封面图片（ItemBitmap）时显示按 scale 缩放后的封面，否则显示 ItemImage 资源图片。
 */
public class BookStoreItemAdapter extends SimpleAdapter {
	/**
	 * This is the same list given to the base class, so positions here match the base adapter's
	 * rows.
	 */
	private ArrayList<HashMap<String, Object>> mData = null;
	private float mScale = 1.0f;
	// 原封面 -> 缩放后的封面，避免每次显示都重新缩放
	private Map<Bitmap, Bitmap> mScaledBitmaps = new HashMap<Bitmap, Bitmap>();

	public BookStoreItemAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to, float scale) {
		super(context, data, resource, from, to);
		mData = data;
		mScale = scale;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Object objBitmap = mData.get(position).get("ItemBitmap");
		// Rows without a Bitmap keep whatever the base class bound from the from/to mapping.
		if (objBitmap instanceof Bitmap) {
			((ImageView) view.findViewById(R.id.imgBookInfo)).setImageBitmap(getScaledBitmap((Bitmap) objBitmap));
		}
		return view;
	}

	private Bitmap getScaledBitmap(Bitmap bitmap) {
		Bitmap scaled = mScaledBitmaps.get(bitmap);
		if (scaled == null) {
			// For a 300x400 cover at scale 0.5 this gives 150x200; Math.max keeps each side at
			// least 1 pixel, because createScaledBitmap rejects a size of zero.
			int intWidth = Math.max(1, (int) (bitmap.getWidth() * mScale));
			int intHeight = Math.max(1, (int) (bitmap.getHeight() * mScale));
			scaled = Bitmap.createScaledBitmap(bitmap, intWidth, intHeight, true);
			mScaledBitmaps.put(bitmap, scaled);
		}
		return scaled;
	}
}
