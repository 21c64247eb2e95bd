package net.mivorio.dev734430.app825240;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Picked up by Glide to adjust its builder before use.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images with full 32-bit colour.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
