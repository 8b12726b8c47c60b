package net.drasalin.massivedocumentscanner;

/**
 * Config for your app
 */
public final class BuildConfig {

    /**
     * Is debug build
     */
    public static final boolean DEBUG = false;

}
