package vn.talnora.efsdk;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "vn.talnora.efsdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "kv1";
    public static final String DEBUG_BASE_URL = "";
}
