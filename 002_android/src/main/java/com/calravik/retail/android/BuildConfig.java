package com.calravik.retail.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
