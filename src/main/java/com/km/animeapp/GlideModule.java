package com.km.animeapp;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Declares no members of its own. All behaviour is inherited from AppGlideModule; the annotation
 * has Glide's annotation processor register it (GeneratedAppGlideModuleImpl).
 */
@com.bumptech.glide.annotation.GlideModule
public final class GlideModule extends AppGlideModule {
}
