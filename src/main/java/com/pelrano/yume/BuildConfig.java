package com.pelrano.yume;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
