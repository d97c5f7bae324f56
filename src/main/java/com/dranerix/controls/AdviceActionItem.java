/*
 * Holds the title and optional icon of one action entry. The constructors that take an icon
 * resource id load the icon only when the id is positive, so zero leaves mDrawable null.
 */
package com.dranerix.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class AdviceActionItem {
	public CharSequence mTitle;
	public Drawable mDrawable = null;

	public AdviceActionItem(Context context, int titleId, int iconId) {
		this.mTitle = context.getResources().getText(titleId);

		if (iconId > 0) {
			this.mDrawable = context.getResources().getDrawable(iconId);
		}
	}

	public AdviceActionItem(Context context, CharSequence title, int iconId) {
		this.mTitle = title;

		if (iconId > 0) {
			this.mDrawable = context.getResources().getDrawable(iconId);
		}
	}

	public AdviceActionItem(Drawable icon, CharSequence title) {
		this.mDrawable = icon;
		this.mTitle = title;
	}
}
