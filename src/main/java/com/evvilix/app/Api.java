/*
 * Sends one JSON request to the server under /api/v1/ and returns either a decoded JSON object or
 * an Erreur. appel opens the connection, sets the headers and the optional bearer token, and
 * writes the body if there is one. It then reads the reply through lire, using the error stream
 * when the status is 400 or higher. An empty or unparsable reply becomes an empty object, and any
 * failure that is not an HTTP error is reported with code 0.
 */
package com.evvilix.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Petit client HTTP maison (HttpURLConnection) pour notre API JSON.
 * Les appels doivent être faits hors du thread principal.
 */
final class Api {

    /**
     * Prefix for every request URL.
     */
    static final String BASE = BuildConfig.BASE_URL;

    /** Erreur d'API : code HTTP (0 = problème réseau) + message lisible. */
    static final class Erreur extends Exception {
        /**
         * HTTP status of the failed reply, or 0 when an exception was thrown before a usable reply
         * was read.
         */
        final int code;
        Erreur(int code, String message) { super(message); this.code = code; }
    }

    private Api() {
    }

    /**
     * Appel JSON vers {@code BASE/api/v1/<chemin>}.
     * @param jeton jeton d'accès à joindre, ou null si l'appel n'est pas authentifié.
     * @return la réponse décodée (un objet vide si le serveur n'a rien renvoyé).
     */
    static JSONObject appel(String methode, String chemin, JSONObject corps, String jeton) throws Erreur {
        HttpURLConnection c = null;
        try {
            // chemin follows the fixed prefix, so "auth/login" becomes BASE +
            // "/api/v1/auth/login".
            c = (HttpURLConnection) new URL(BASE + "/api/v1/" + chemin).openConnection();
            c.setRequestMethod(methode);
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "PortailApp/" + BuildConfig.VERSION_NAME + " (Android)");
            if (jeton != null) {
                c.setRequestProperty("Authorization", "Bearer " + jeton);
            }
            if (corps != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(corps.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request and blocks until the status arrives, bounded by the 12 s connect
            // and 20 s read timeouts.
            int code = c.getResponseCode();
            // For statuses of 400 and above the body is on the error stream, because
            // getInputStream throws instead.
            String texte = lire(code >= 400 ? c.getErrorStream() : c.getInputStream());
            JSONObject reponse;
            try {
                // On a 503 reply with an HTML body, parsing fails, the object is empty and the
                // message becomes "Erreur 503".
                reponse = new JSONObject(texte.isEmpty() ? "{}" : texte);
            } catch (Exception ignore) {
                reponse = new JSONObject();
            }
            if (code >= 400) {
                throw new Erreur(code, reponse.optString("message", "Erreur " + code));
            }
            return reponse;
        } catch (Erreur e) {
            // Rethrown as is, so the generic catch below does not replace its status with 0.
            throw e;
        } catch (Exception e) {
            // Réseau coupé, timeout, certificat… : on enveloppe pour que l'appelant n'ait qu'un seul type.
            throw new Erreur(0, null);
        } finally {
            // Runs on every exit path, whether the call returns or throws.
            if (c != null) c.disconnect();
        }
    }

    private static String lire(InputStream flux) throws Exception {
        // getErrorStream can return null when the reply has no body, and that case is read as an
        // empty string.
        if (flux == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        int n;
        while ((n = flux.read(tampon)) > 0) out.write(tampon, 0, n);
        flux.close();
        return out.toString("UTF-8");
    }
}
