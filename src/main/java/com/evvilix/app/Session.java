/*
 * Keeps the login token encrypted in the shared preferences file, under a key held in the Android
 * Keystore. enregistrer encrypts and stores the token with the user name, and jeton decrypts it on
 * demand. Any failure in either leads to effacer, so a token that cannot be stored or read means
 * being logged out. connecte only checks that the stored entry exists.
 */
package com.evvilix.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Session de connexion, chiffrée avec une clé du matériel (Android Keystore).
 * Le jeton ne traîne jamais en clair dans les préférences.
 */
final class Session {
    private Session() {}

    private static final String ALIAS = "evvilix_session";
    private static final String CLE = "jeton_chiffre";

    /**
     * The AES-256 GCM key is created on first use and reused under the same alias afterwards.
     */
    private static SecretKey cle() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    static void enregistrer(Context c, String jeton, String nom) {
        try {
            Cipher enc = Cipher.getInstance("AES/GCM/NoPadding");
            enc.init(Cipher.ENCRYPT_MODE, cle());
            byte[] chiffre = enc.doFinal(jeton.getBytes(StandardCharsets.UTF_8));
            // The stored form is base64(IV) + ":" + base64(ciphertext); the cipher picks a fresh
            // IV, and decryption needs it back.
            String valeur = Base64.encodeToString(enc.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(chiffre, Base64.NO_WRAP);
            Prefs.sp(c).edit().putString(CLE, valeur).putString("nom", nom).apply();
        } catch (Exception e) {
            // Pas de secours en clair.
            effacer(c);
        }
    }

    /** Le jeton, ou null s'il n'y en a pas (ou s'il ne peut plus être déchiffré). */
    static String jeton(Context c) {
        String stocke = Prefs.sp(c).getString(CLE, null);
        if (stocke == null) return null;
        try {
            // Base64 contains no colon, so the split yields the IV and the ciphertext; the 128-bit
            // tag length matches the GCM default used when encrypting.
            String[] parties = stocke.split(":");
            Cipher dec = Cipher.getInstance("AES/GCM/NoPadding");
            dec.init(Cipher.DECRYPT_MODE, cle(),
                    new GCMParameterSpec(128, Base64.decode(parties[0], Base64.NO_WRAP)));
            return new String(dec.doFinal(Base64.decode(parties[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Clé perdue ou donnée illisible : il faut se reconnecter.
            effacer(c);
            return null;
        }
    }

    static boolean connecte(Context c) {
        return Prefs.sp(c).contains(CLE);
    }

    static void effacer(Context c) {
        // Removing derniere_alerte as well makes the next sync after login ask for alerts without
        // an apres filter.
        Prefs.sp(c).edit().remove(CLE).remove("nom").remove("derniere_alerte").apply();
    }
}
