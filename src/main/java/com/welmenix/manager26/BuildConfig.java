package com.welmenix.manager26;

public final class BuildConfig {
    public static final boolean DEBUG =
            Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.welmenix.manager26.native";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "1.7.7";
    public static final String SAAS_API_BASE = "https://saas.example";
}
