package com.miletia.bigfoot.sounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
		// Prefers full 32-bit ARGB_8888 bitmaps over Glide's lower-quality default format.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
