package org.telnotix.wallet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.phonechain.wallet";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "phone";
    public static final int VERSION_CODE = 156;
    public static final String VERSION_NAME = "1.56";
    public static final boolean TEST_NETWORK = false;
}
