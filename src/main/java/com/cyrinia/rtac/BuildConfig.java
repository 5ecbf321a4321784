package com.cyrinia.rtac;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
