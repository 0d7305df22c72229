package com.priderex.caesar.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "com.priderex.caesar.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 6022;
    public static final String VERSION_NAME = "8.0.6.1";
    public static final String SO_VERSION = "5.5.8";
    public static final String LIBRARY_PACKAGE_NAME = "com.priderex.caesar.sdk";

    public static final boolean LOG_DEBUG = false;
    public static final boolean OMKP = true;

    public static final String DYNAMIC_VERSION = "8.0.6.1";
    public static final String DEX_VERSION = "8.0.6.1";

}
