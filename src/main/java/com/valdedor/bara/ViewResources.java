package com.valdedor.bara;

/**
 * The resource ids the views read, handed on from R.
 */
public final class ViewResources {
    public static final class styleable {
        /** Indices: 0 adjust, 1 heightRatio, 2 parentId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
