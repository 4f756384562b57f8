package com.obrinix.MissKorealink;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
