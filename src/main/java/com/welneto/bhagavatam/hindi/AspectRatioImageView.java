/*
 * Measures an ImageView so it keeps its drawable's aspect ratio, optionally within a fraction of
 * an ancestor's size. The constructor reads adjustment flags, a reference ancestor id, and width
 * and height ratios from styled attributes into final fields. onMeasure takes the content space
 * from the parent's specs and shrinks it to the ratio-scaled size of the matching ancestor when
 * one is set. It then turns the drawable's intrinsic proportions into exact measure specs. Without
 * a drawable, a flag or an intrinsic size, measuring falls back to ImageView's own.
 */
package com.welneto.bhagavatam.hindi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 1 of the flags; when set alone, onMeasure keeps the given width spec and derives the
	 * height from it.
	 */
	private final boolean adjustWidth;
	/**
	 * Bit 2 of the flags; when set alone, the height spec is kept and the width is derived from
	 * it. With both bits set, the drawable is scaled to fit inside both dimensions.
	 */
	private final boolean adjustHeight;
	/**
	 * -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
	 */
	private final int referenceViewId;
	/**
	 * Fractions of the reference ancestor's size, 1 by default; when both stay 1, the ancestor
	 * step is skipped even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		// Load attributes
		final TypedArray typedAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Index 0: adjustment flags (1 = adjust width, 2 = adjust height)
		int adjustmentFlags = typedAttrs.getInt(0, 0);
		// For example, a flags value of 3 sets both booleans.
		adjustWidth = (adjustmentFlags & 1) == 1;
		adjustHeight = (adjustmentFlags & 2) == 2;

		// Index 2: id of the ancestor the size is relative to
		referenceViewId = typedAttrs.getResourceId(2, -1);

		// Index 3: width ratio, index 1: height ratio
		widthRatio = typedAttrs.getFloat(3, 1);
		heightRatio = typedAttrs.getFloat(1, 1);

		// Release attributes
		typedAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		double measuredWidth;
		double measuredHeight;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int extraHorizontalPadding = getPaddingLeft() + getPaddingRight();
		int extraVerticalPadding = getPaddingTop() + getPaddingBottom();

		// Content space excludes padding, and padding is added back onto each computed size before
		// it goes to super.onMeasure.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - extraHorizontalPadding;
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - extraVerticalPadding;
		
		if (referenceViewId != -1
				&& (widthRatio != 1 || heightRatio != 1)) {
			// Find reference view among the ancestors
			final ViewParent parent = getParent();
			// Walks up from the direct parent until an ancestor's id matches; reaching a parent
			// that is not a View leaves this null, so no cap applies.
			View referenceView = parent instanceof View ? (View) parent : null;
			while (referenceView != null) {
				if (referenceView.getId() == referenceViewId) {
					break;
				}
				final ViewParent next = referenceView.getParent();
				referenceView = next instanceof View ? (View) next : null;
			}

			// Set size based on reference view
			if (referenceView != null) {
				ViewGroup.LayoutParams refLayoutParams = referenceView
						.getLayoutParams();
				if (refLayoutParams != null) {
					double refWidth = 0;
					double refHeight = 0;

					// A fixed layout size is preferred; for zero, match_parent or wrap_content,
					// the ancestor's last measured size is used instead. E.g. width 400, ratio 0.5
					// and padding 20 give refWidth 180.
					if (refLayoutParams.width > 0) {
						refWidth = refLayoutParams.width * widthRatio;
					} else {
						refWidth = referenceView.getMeasuredWidth()
								* widthRatio;
					}
					refWidth -= extraHorizontalPadding;

					if (refLayoutParams.height > 0) {
						refHeight = refLayoutParams.height * heightRatio;
					} else {
						refHeight = referenceView.getMeasuredHeight()
								* heightRatio;
					}
					refHeight -= extraVerticalPadding;

					// The ancestor size can only lower the available space, and a non-positive
					// result is ignored.
					if (refWidth > 0 && measuredWidth > refWidth) {
						measuredWidth = refWidth;
					}

					if (refHeight > 0 && measuredHeight > refHeight) {
						measuredHeight = refHeight;
					}

				}
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Example: a space of 300x300 and a 200x100 drawable give scales 1.5 and 3; the
				// smaller, 1.5, yields exactly 300x150 plus padding.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double scaleWidth = Math.abs(measuredWidth / intrinsicWidth);
					double scaleHeight = Math.abs(measuredHeight / intrinsicHeight);
					double scaleFactor = Math.min(scaleWidth, scaleHeight);
					int resultWidth = (int) ((intrinsicWidth * scaleFactor) + 0.5); // 0.5
																					// for
																					// proper
																					// rounding
					int resultHeight = (int) ((intrinsicHeight * scaleFactor) + 0.5); // 0.5
																					// for
																					// proper
																					// rounding
					resultWidth += extraHorizontalPadding;
					resultHeight += extraVerticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(resultWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							resultHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1 here, so the default measuring
					// is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0) {
					// E.g. a width of 300 and a 200x100 drawable give a height of 150 plus
					// vertical padding.
					int resultHeight = (int) (0.5 + measuredWidth * intrinsicHeight / intrinsicWidth); // 0.5
																					// for
																					// proper
																					// rounding
					resultHeight += extraVerticalPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							resultHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// E.g. a height of 150 and a 200x100 drawable give a width of 300 plus
					// horizontal padding.
					int resultWidth = (int) (0.5 + measuredHeight * intrinsicWidth / intrinsicHeight); // 0.5
																					// for
																					// proper
																					// rounding
					resultWidth += extraHorizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(resultWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
