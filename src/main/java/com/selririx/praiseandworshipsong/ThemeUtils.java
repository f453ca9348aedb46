/*
 * Static helpers that read colours from themes. A style is laid over a context with
 * ContextThemeWrapper, then a one-attribute TypedArray is read with a fallback and recycled.
 * contrast and blend work on packed ARGB ints alone and need no context.
 */
package com.selririx.praiseandworshipsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the app's themes, for tinting the music controls after the toolbar theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The style a theme attribute of the context's theme points at, or 0 when it is unset. */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the given style laid over its theme. */
	static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The primary text colour of a themed context. */
	static int getTextColor(Context themed) {
		return getColorAttr(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The secondary text colour of a themed context, or the fallback when it has none. */
	static int getSecondaryColor(Context themed, int fallback) {
		return getColorAttr(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The primary colour of the context's theme with the given style laid over it. */
	static int getThemeColor(Context context, int styleRes) {
		return getAttrColor(getThemedContext(context, styleRes), R.attr.colorPrimary);
	}

	/** The colour a theme attribute gives, or black when it gives none. */
	static int getAttrColor(Context context, int attr) {
		return getColorAttr(context, attr, Color.BLACK);
	}

	/** Black or white, whichever reads better on the given colour. */
	static int contrast(int color) {
		// Weighted brightness from 0 to 255, with weights that add up to 1000. Pure red gives
		// 299*255/1000 = 76, below 128, so white; grey 128,128,128 gives 128, so black.
		int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return luminance >= 128 ? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway between two colours. */
	static int blend(int color, int other) {
		// Each channel is averaged with integer division, which rounds down. Black 0xFF000000 with
		// white 0xFFFFFFFF gives alpha 255 and 127 in each colour channel.
		return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2, (Color.red(color) + Color.red(other)) / 2,
				(Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
	}

	private static int getColorAttr(Context context, int attr, int fallback) {
		// The finally recycles the array once the colour has been read, and also when getColor
		// throws.
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		try {
			return array.getColor(0, fallback);
		} finally {
			array.recycle();
		}
	}
}
