package com.valdedor.bara;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Decoded bitmaps then use four bytes per pixel, keeping alpha.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Bitmap format
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888; // Transparency, better color
    }
}
