package com.dradavik;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
