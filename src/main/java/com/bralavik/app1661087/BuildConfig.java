package com.bralavik.app1661087;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
