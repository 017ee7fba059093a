package com.dorreza.sp2pd;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
