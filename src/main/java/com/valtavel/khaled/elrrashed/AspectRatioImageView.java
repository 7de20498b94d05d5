/*
 * An ImageView that sizes itself to its drawable's aspect ratio while being measured. The
 * constructor reads the styled attributes once into final fields. onMeasure turns the incoming
 * specs into content limits and may cap them by a fraction of a named ancestor. It then picks a
 * sizing mode from the aspectAdjust bits and hands exact or adjusted specs to ImageView.onMeasure.
 * With no drawable, no mode bit, or a needed intrinsic size that is not positive, the original
 * specs go to ImageView unchanged.
 */
package com.valtavel.khaled.elrrashed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Fractions of the ratioParent ancestor's width and height, both defaulting to 1; when both
	 * are 1 the ancestor cap in onMeasure is skipped even if ratioParent is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The TypedArray is recycled only after all five values are read, since reading from it
		// after recycle is not allowed.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit set: bit 1 lets width drive height, bit 2 lets height drive width,
		// and 3 fits both.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		// No ratioParent (View.NO_ID) turns the ancestor cap off.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();

		// Content limits are the spec sizes less padding, so each branch below adds the padding
		// back; a spec smaller than the padding gives a negative limit.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// Limit the size to a fraction of the ancestor view with the given id
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parentView = (View) getParent();
			// Walks up the hierarchy and stops at the first ancestor whose id is parentId, so a
			// nearer match hides a farther one with the same id.
			while (parentView != null) {
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						double x, y;
						// A positive layout width is a fixed pixel size, while MATCH_PARENT (-1)
						// and WRAP_CONTENT (-2) are not, so the ancestor's last measured width is
						// used instead. Example: lp.width 1000, widthRatio 0.5 and paddingX 20
						// give x = 480.
						if (lp.width > 0) {
							x = widthRatio * lp.width - paddingX;
						} else {
							x = widthRatio * parentView.getMeasuredWidth() - paddingX;
						}
						if (lp.height > 0) {
							y = heightRatio * lp.height - paddingY;
						} else {
							y = heightRatio * parentView.getMeasuredHeight() - paddingY;
						}
						// The cap only ever lowers a limit and only when it is positive, so an
						// ancestor measured as 0 so far leaves the limit as it was.
						if (x > 0) {
							if (maxWidth > x) {
								maxWidth = x;
							}
						}
						if (y > 0) {
							if (maxHeight > y) {
								maxHeight = y;
							}
						}
					}
					break;
				}
				parentView = (View) parentView.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				double w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// Example: limits of 300x300 and a 200x100 drawable give s = min(1.5, 3) =
					// 1.5, so the view is exactly 300x150 plus padding; the + .5 rounds to the
					// nearest pixel.
					double s = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (w * s + .5) + paddingX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h * s + .5) + paddingY, MeasureSpec.EXACTLY));
					return;
				}
				// A drawable without an intrinsic size reports -1, so measurement falls back to
				// ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (useWidthRatio) {
				double w = drawable.getIntrinsicWidth();
				if (w > 0) {
					double h = drawable.getIntrinsicHeight();
					// The width spec keeps its mode, with its size capped to maxWidth, and the height
					// follows it. Example: maxWidth 300 with a 200x100 drawable gives 150 plus paddingY.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) maxWidth + paddingX, widthMode),
							MeasureSpec.makeMeasureSpec((int) (maxWidth * h / w + .5) + paddingY, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (useHeightRatio) {
				double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					double w = drawable.getIntrinsicWidth();
					// Mirror of the width case: maxHeight 100 with a 200x100 drawable gives a
					// width of 200 plus paddingX, and the height spec keeps its own mode.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (maxHeight * w / h + .5) + paddingX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) maxHeight + paddingY, heightMode));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
