package com.y2k.unity.iab.v3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
