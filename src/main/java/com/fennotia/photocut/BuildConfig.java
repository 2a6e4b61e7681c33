package com.fennotia.photocut;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
