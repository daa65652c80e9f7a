package com.talderia.core;

/**
 * The core module's build constants (the Android build generates this class).
 */
public final class BuildConfig {
    /** Original id of the shop's mini program; the tree carries it only as a placeholder. */
    public static final String MINI_PROGRAM_ID = "MINI_PROGRAM_ID_PLACEHOLDER";
}
