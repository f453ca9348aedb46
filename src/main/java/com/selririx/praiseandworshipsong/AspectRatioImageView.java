/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. Attributes read once in
 * the constructor choose a fit mode and an optional ancestor whose size, scaled by the width and
 * height ratios, caps the available space. onMeasure derives a maximum content area from the
 * incoming spec sizes minus padding, tightens it from that ancestor, then hands EXACTLY specs to
 * ImageView for the chosen mode. With no drawable, no fit bits, or non-positive intrinsic sizes it
 * falls back to normal measurement.
 */
package com.selririx.praiseandworshipsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidth;
	private final boolean useHeight;

	private final int parentId;

	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// defStyle is passed as the default style attribute, so a theme style can supply these
		// values when the layout omits them.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fitMode is a flag set: bit 1 fits to width, bit 2 fits to height, and both bits scale
		// uniformly to fit both.
		this.useWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
		this.useHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;

		// Without a parentId no ancestor is searched. Both ratios default to 1.0.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// If a parent ID has been supplied and the width or height ratio values do not both
		// equal 1.00, adjust the max width/height based on the parent width/height multiplied
		// by the ratio values.
		//
		if (parentId != View.NO_ID && (widthRatio != 1.00 || heightRatio != 1.00) ) {
			// Walks up from the direct parent until a view whose id equals parentId is found;
			// reaching a parent that is not a View ends the search with no change.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the ancestor's last measured size.
						// Example: ancestor measured 400 wide, widthRatio 0.5, horizontal padding
						// 20 gives 400 * 0.5 - 20 = 180.
						final double newWidth = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio - paddingWidth;
						final double newHeight = ((params.height > 0) ? params.height : parent.getMeasuredHeight()) * heightRatio - paddingHeight;
						// The ancestor can only shrink the bound: a non-positive result, or one
						// larger than the spec-derived maximum, is ignored.
						if (newWidth > 0 && maxWidth > newWidth) {
							maxWidth = newWidth;
						}
						if (newHeight > 0 && maxHeight > newHeight) {
							maxHeight = newHeight;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidth && useHeight) {
				final double dImageWidth = drawable.getIntrinsicWidth();
				final double dImageHeight = drawable.getIntrinsicHeight();
				if (dImageWidth > 0 && dImageHeight > 0) {
					// The smaller scale keeps the image inside both bounds. Example: a 200x100
					// drawable with a 300x300 maximum gives scaleW 1.5 and scaleH 3, so scale 1.5
					// and a 300x150 content size, plus padding; adding 0.5 before the int cast
					// rounds to nearest.
					final double scaleW = Math.abs(maxWidth / dImageWidth);
					final double scaleH = Math.abs(maxHeight / dImageHeight);
					final double scale = Math.min(scaleW, scaleH);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int) (scale * dImageWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int) (scale * dImageHeight + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			} else if (useWidth) {
				final double dImageWidth = drawable.getIntrinsicWidth();
				if (dImageWidth > 0) {
					final double dImageHeight = drawable.getIntrinsicHeight();
					// Height follows the width bound in the drawable's proportions, so a 300
					// maximum width with a 200x100 drawable gives 150 plus vertical padding; the
					// width spec passes through unchanged.
					final double dPaintHeight = maxWidth * dImageHeight / dImageWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (dPaintHeight + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			} else if (useHeight) {
				final double dImageHeight = drawable.getIntrinsicHeight();
				if (dImageHeight > 0) {
					final double dImageWidth = drawable.getIntrinsicWidth();
					final double dPaintWidth = maxHeight * dImageWidth / dImageHeight;
					// Mirror of width mode: the width is derived from the height bound and the
					// height spec passes through unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (dPaintWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
