/*
 * Robolectric tests of AspectRatioImageView's measuring. The measure helper inflates the view from
 * a built attribute set, gives it a 200x100 drawable and padding, nests it under a parent with a
 * known id, then measures it with exact 300x300 specs. assertSize compares the measured width and
 * height. A last test reaches into Glide's private tearDown and getDecodeFormat to check which
 * decode format the manifest's module sets.
 */
package com.valdedor.bara;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Inflates the view as a layout would, from its attributes, inside a parent whose id is
     * android:id/content, with a 200x100 drawable, and measures it in 300x300.
     */
    private static View measure(String adjust, String parentId, String widthRatio, String heightRatio,
            int padding) throws Exception {
        Context context = Device.app();
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // An attribute is added only when its argument is non-null, so null means the view falls
        // back to its own default for it.
        if (adjust != null) builder.addAttribute(R.attr.adjust, adjust);
        if (parentId != null) builder.addAttribute(R.attr.parentId, parentId);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) builder.addAttribute(R.attr.heightRatio, heightRatio);
        AttributeSet attrs = builder.build();
        // createView with a null prefix takes the full class name and passes attrs to the view's
        // constructor, as layout inflation would.
        AspectRatioImageView view = (AspectRatioImageView) LayoutInflater.from(context)
                .createView("com.valdedor.bara.AspectRatioImageView", null, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        // The 2:1 drawable ratio drives every expected size below.
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Padding is applied after inflation and on all sides, and it adds to the measured size:
        // with 10, the content is 280 wide, 140 high, so 160 in all.
        view.setPadding(padding, padding, padding, padding);

        FrameLayout parent = new FrameLayout(context);
        parent.setId(android.R.id.content);
        // A fixed width, and a height taken from the parent's last measure.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        // Measuring the parent first gives it a measured height of 240 before the view is
        // measured; its width of 400 comes from the layout params.
        parent.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(240, EXACTLY));
        // This middle layer puts the id-bearing parent two levels up, so the id is found on a
        // grandparent and not on the direct parent.
        FrameLayout middle = new FrameLayout(context);
        parent.addView(middle);
        middle.addView(view);
        // Every case uses the same exact 300x300 spec, so any other result comes from the view
        // overriding it.
        view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals("width", width, view.getMeasuredWidth());
        assertEquals("height", height, view.getMeasuredHeight());
    }

    /** Width only: the width spec stands and the height follows the drawable's ratio. */
    @Test
    public void widthOnlyKeepsTheWidthAndScalesTheHeight() throws Exception {
        assertSize(300, 150, measure("width", null, null, null, 0));
        assertSize(300, 160, measure("width", null, null, null, 10));
    }

    /** Height only: the height spec stands and the width follows the drawable's ratio. */
    @Test
    public void heightOnlyKeepsTheHeightAndScalesTheWidth() throws Exception {
        // The width of 600 exceeds the 300 spec, so a height-only view does not clip its width to
        // the spec.
        assertSize(600, 300, measure("height", null, null, null, 0));
    }

    /** Both: the drawable fits inside both bounds with its ratio; without the flags, the specs stand. */
    @Test
    public void bothFitsTheDrawableInsideTheBounds() throws Exception {
        assertSize(300, 150, measure("width|height", null, null, null, 0));
        // With no adjust flag, both exact specs are kept as they are.
        assertSize(300, 300, measure(null, null, null, null, 0));
    }

    /**
     * A parent id limits the bounds to the ancestor's fixed width or measured height times the
     * ratios, less padding; ratios without a parent id, or a parent id with both ratios 1, do not.
     */
    @Test
    public void parentIdLimitsTheBoundsByTheRatios() throws Exception {
        // width 400 * 0.5 - 20 = 180, height 240 * 0.5 - 20 = 100: the drawable fits 180x90.
        assertSize(200, 110, measure("width|height", "@android:id/content", "0.5", "0.5", 10));
        // Only the height is limited: 240 * 0.25 = 60 gives 120x60.
        assertSize(120, 60, measure("width|height", "@android:id/content", null, "0.25", 0));
        // Ratios without a parent id change nothing: the unbounded 300x150 fit.
        assertSize(300, 150, measure("width|height", null, "0.5", "0.25", 0));
        // With the id but no ratios, the bounds are 400 and 240, looser than the 300x150 fit, so
        // the size is unchanged.
        assertSize(300, 150, measure("width|height", "@android:id/content", null, null, 0));
    }

    /** Glide, started with the app's context, finds GlideConfiguration in the manifest and builds with ARGB_8888. */
    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        // tearDown is private and static, hence setAccessible and invoke(null). It drops any
        // instance built by earlier tests, so Glide.get builds anew and reads the manifest.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Glide glide = Glide.get(Device.app());
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
        // Torn down again so later tests do not inherit this instance.
        tearDown.invoke(null);
    }
}
