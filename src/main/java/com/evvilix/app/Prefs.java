/*
 * Holds the app's small persistent settings in one private SharedPreferences file reached through
 * sp, which Session also uses for its own keys. Each getter reads a fixed key with a default, and
 * each setter writes it asynchronously with apply. SyncWorker uses the sync timestamp, and Rappels
 * uses the string sets.
 */
package com.evvilix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Préférences non sensibles de l'app (aucun secret ici). */
final class Prefs {
    private Prefs() {}

    private static final String FICHIER = "evvilix";

    static SharedPreferences sp(Context c) {
        // Going through the application context means every caller, whether an activity or a
        // worker, opens the same file.
        return c.getApplicationContext().getSharedPreferences(FICHIER, Context.MODE_PRIVATE);
    }

    /** Langue de l'interface mémorisée. */
    static String langue(Context c) {
        return sp(c).getString("langue", "fr");
    }

    static void setLangue(Context c, String langue) {
        sp(c).edit().putString("langue", langue).apply();
    }

    /** Horodatage de la dernière synchro (pour ne récupérer que le nouveau). */
    static long derniereAlerte(Context c) {
        return sp(c).getLong("derniere_alerte", 0);
    }

    static void setDerniereAlerte(Context c, long valeur) {
        sp(c).edit().putLong("derniere_alerte", valeur).apply();
    }

    /** Copie modifiable de l'ensemble de chaînes mémorisé sous la clé donnée. */
    static Set<String> ensemble(Context c, String cle) {
        // A missing key gives an empty set, and the result is a new HashSet that callers can
        // change and hand back to setEnsemble.
        return new HashSet<>(sp(c).getStringSet(cle, new HashSet<>()));
    }

    static void setEnsemble(Context c, String cle, Set<String> valeur) {
        sp(c).edit().putStringSet(cle, valeur).apply();
    }

    /** Numéro de service. */
    static String telephone(Context c) {
        return sp(c).getString("telephone", "555 555-0100");
    }

    /** Numéro d'urgence. */
    static String urgence(Context c) {
        return sp(c).getString("urgence", "555-555-0199");
    }

    static void setTelephones(Context c, String tel, String urgence) {
        SharedPreferences.Editor e = sp(c).edit();
        // A null or empty service number leaves the stored one unchanged, while the emergency
        // number is always written, with null becoming an empty string.
        if (tel != null && !tel.isEmpty()) e.putString("telephone", tel);
        e.putString("urgence", urgence == null ? "" : urgence);
        e.apply();
    }
}
