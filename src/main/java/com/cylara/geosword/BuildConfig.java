package com.cylara.geosword;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
