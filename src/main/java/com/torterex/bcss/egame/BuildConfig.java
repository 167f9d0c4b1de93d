package com.torterex.bcss.egame;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
