/*
 * Sets Glide to prefer decoding images as ARGB_8888 instead of its default format, and registers
 * no extra components.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import android.content.Context;
import com.bumptech.glide.Glide;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
