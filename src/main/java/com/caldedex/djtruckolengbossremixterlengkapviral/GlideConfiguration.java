/*
 * Configures Glide through its module hook so that images are decoded preferring the ARGB_8888
 * pixel format; the module registers no extra components.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay in place.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
