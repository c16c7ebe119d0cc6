package io.soundboard.cam;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "io.soundboard.cam";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
    public static final String HUB = "${hub}";
}
