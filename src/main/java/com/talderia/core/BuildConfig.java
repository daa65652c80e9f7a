package com.talderia.core;

/**
 * The core module's build constants (the Android build generates this class).
 */
public final class BuildConfig {
    /** Original id of the shop's mini program; the tree carries it only as a placeholder. */
    public static final String MINI_PROGRAM_ID = "MINI_PROGRAM_ID_PLACEHOLDER";

    /** The app's iFlytek SparkChain credentials; the tree carries none, so placeholders stand in. */
    public static final String SPARK_CHAIN_APP_ID = "SPARK_CHAIN_APP_ID_PLACEHOLDER";
    public static final String SPARK_CHAIN_API_KEY = "SPARK_CHAIN_API_KEY_PLACEHOLDER";
    public static final String SPARK_CHAIN_API_SECRET = "SPARK_CHAIN_API_SECRET_PLACEHOLDER";
}
