/*
 * Gives a context the interface language stored in Prefs, so that each screen wrapped in
 * attachBaseContext loads its strings from values (fr) or values-en (en).
 */
package com.evvilix.app;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Langue de l'interface (fr / en). */
final class Langue {
    private Langue() {}

    static Context appliquer(Context base) {
        Locale locale = new Locale(Prefs.langue(base));
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        conf.setLocale(locale);
        return base.createConfigurationContext(conf);
    }
}
