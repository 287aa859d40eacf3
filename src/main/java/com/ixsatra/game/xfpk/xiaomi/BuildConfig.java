package com.ixsatra.game.xfpk.xiaomi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
