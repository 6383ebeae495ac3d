package com.bralenia.wallpapers.plasmaDisk;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The wallpaper host's preview flag. WallpaperService's own attach can't run under Robolectric,
 * so whoever plays the host sets it here.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
	public static boolean preview = false;

	@Implementation
	protected boolean isPreview() {
		return preview;
	}
}
