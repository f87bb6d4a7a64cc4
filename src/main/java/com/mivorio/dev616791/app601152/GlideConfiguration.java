package com.mivorio.dev616791.app601152;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(GlideBuilder builder) {
    // Decodes at four bytes per pixel, keeping alpha and full color.
    builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
  }
}
