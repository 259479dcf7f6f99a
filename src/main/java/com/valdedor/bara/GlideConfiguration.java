package com.valdedor.bara;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Decoded bitmaps then use four bytes per pixel, keeping alpha.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Bitmap format
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888); // Transparency, better color
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Glide's own loaders are enough; none are added.
    }
}
