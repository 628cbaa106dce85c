package com.lordenia.bluelion.reading.xihudushu;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
