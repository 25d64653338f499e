package com.melvenor.rnhotaru;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
