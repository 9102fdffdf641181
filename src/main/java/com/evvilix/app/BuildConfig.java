package com.evvilix.app;

/**
 * Constantes de build.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evvilix.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.4";
    public static final int VERSION_CODE = 5;
    public static final boolean DEBUG = false;

    /** Adresse du portail ; la propriété evvilix.base la pointe ailleurs (essais sur cette machine). */
    public static final String BASE_URL = System.getProperty("evvilix.base", "https://portail-hvac.example");
}
