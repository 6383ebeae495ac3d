package com.bralenia.wallpapers.plasmaDisk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
