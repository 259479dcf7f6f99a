package com.valdedor.bara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Displays an image view that is sized relative to the width, height or other
 * properties of a parent view
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Whether to adjust width to maintain the aspect ratio of the drawable
     */
    private final boolean adjustWidth;

    /**
     * Whether to adjust height to maintain the aspect ratio of the drawable
     */
    private final boolean adjustHeight;

    /**
     * The id from which to get the parent view
     */
    private final int parentId;

    /**
     * Relative width of image view. The view will be a maximum of this width
     * times that of the parent view
     */
    private final double widthRatio;

    /**
     * Relative height of image view. The view will be a maximum of this height
     * times that of the parent view
     */
    private final double heightRatio;

    /**
     * The two-argument form passes 0 as defStyle, so no default style attribute is applied.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute holds the adjustment flags: 1 = width, 2 = height
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;

        // A flags value of 3 sets both bits, which adjusts width and height together.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

        // NO_ID means no ancestor id was given, and the ancestor lookup in onMeasure is skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        // Both ratios default to 1.0, and with both at 1.0 the ancestor lookup is skipped even
        // when parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

        // Recycle only after every attribute has been read; the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    /* (non-Javadoc)
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The bounds exclude padding, which is added back when the final measure specs are built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec)
            - horizontalPadding;

        double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
            - verticalPadding;

        // Get the parent view and calculate maximum width and height of image
        // as a ratio of the size of the parent view in the relevant dimension.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the ancestors and stops at the first view whose id equals parentId.
            View v = (View)getParent();

            while (v != null) {
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();

                    if (params != null) {
                        double parentWidth;
                        double parentHeight;

                        // A fixed layout size (> 0) is preferred, because MATCH_PARENT and
                        // WRAP_CONTENT are negative constants. For example, width 400, widthRatio
                        // 0.5 and padding 20 give 180.
                        if (params.width > 0) {
                            parentWidth = params.width * widthRatio
                                - horizontalPadding;
                        } else {
                            parentWidth = v.getMeasuredWidth() * widthRatio
                                - horizontalPadding;
                        }

                        if (params.height > 0) {
                            parentHeight = params.height * heightRatio
                                - verticalPadding;
                        } else {
                            parentHeight = v.getMeasuredHeight() * heightRatio
                                - verticalPadding;
                        }

                        // The ancestor limit can only shrink the bounds, never enlarge them, and a
                        // result of zero or less is ignored.
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }

                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                    }

                    // The walk stops at the matching ancestor even when its layout params are
                    // null.
                    break;
                }

                v = (View)v.getParent();
            }
        }

        // Get the drawable set as the image contents
        Drawable drawable = getDrawable();

        // If we have no drawable, we leave everything unchanged
        if (drawable != null) {
            // If we have to adjust both height and width
            if (adjustWidth && adjustHeight) {
                // Get the intrinsic dimensions of the drawable
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // A drawable with no intrinsic size reports -1, so zero or negative sizes fall
                // back to the default measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double ratioW = Math.abs(maxWidth / drawableWidth);
                    double ratioH = Math.abs(maxHeight / drawableHeight);
                    // The smaller ratio keeps the whole image inside both bounds. For example, a
                    // 200x100 drawable with 300x300 bounds gives ratios 1.5 and 3, so 1.5 is used
                    // and the result is 300x150.
                    double finalRatio = Math.min(ratioW, ratioH);

                    drawableWidth *= finalRatio;
                    drawableHeight *= finalRatio;

                    // Adding 0.5 before the cast rounds the positive size to the nearest pixel.
                    int finalWidth = (int)(drawableWidth + 0.5);
                    int finalHeight = (int)(drawableHeight + 0.5);

                    // Padding is added back because the measure spec covers the whole view, not
                    // just the image.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            finalWidth + horizontalPadding,
                            MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            finalHeight + verticalPadding,
                            MeasureSpec.EXACTLY));
                } else {
                    // We don't have a valid image size, let the parent method
                    // decide
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            // Adjust width only
            if (adjustWidth) {
                // Get the intrinsic dimensions of the drawable
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight;

                // Only the width is checked here. A 200x100 drawable with maxWidth 300 gets height
                // 100 * 300 / 200 = 150, and the width spec is passed on unchanged.
                if (drawableWidth > 0) {
                    // We need to determine the correct height that maintains
                    // the aspect ratio of the drawable
                    drawableHeight = drawable.getIntrinsicHeight()
                        * maxWidth / drawableWidth;

                    int finalHeight = (int)(drawableHeight + 0.5);

                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            finalHeight + verticalPadding,
                            MeasureSpec.EXACTLY));
                } else {
                    // We don't have a valid image size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            // Adjust height only
            if (adjustHeight) {
                // Get the intrinsic dimensions of the drawable
                double drawableHeight = drawable.getIntrinsicHeight();
                double drawableWidth;

                // Only the height is checked here. A 200x100 drawable with maxHeight 50 gets width
                // 200 * 50 / 100 = 100, and the height spec is passed on unchanged.
                if (drawableHeight > 0) {
                    // We need to determine the correct width that maintains the
                    // aspect ratio of the drawable
                    drawableWidth = drawable.getIntrinsicWidth()
                        * maxHeight / drawableHeight;

                    int finalWidth = (int)(drawableWidth + 0.5);

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            finalWidth + horizontalPadding,
                            MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    // We don't have a valid image size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No adjustment requested; let the parent method decide
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No drawable; let the parent method decide
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
