package com.motorola.tasks;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
