/*
 * Stand-in for the firm's portal API (/api/v1/), which can't be had here: a small JSON server on
 * loopback (JDK HTTP server, port chosen by the system) that serves the app's calls from the
 * accounts, phone numbers, alerts and appointments it is given. Tokens are random and revocable;
 * every call but config needs a valid bearer token.
 */
package portail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a JSON HTTP server on a loopback port chosen by the system and answers paths under /api/v1/
 * from the data loaded through its setters. Login and config need no token. Login maps a new UUID
 * token to the user, and every other path answers 401 without a known bearer token.
 * Synchronisation returns the alerts newer than the apres query value together with every
 * appointment. Any exception while handling a request gives an empty 400.
 */
public final class Portail {
    /** The firm's web site, where the console links lead. */
    public static final String SITE = "https://entreprise.example";

    private final HttpServer serveur;
    private final Map<String, String[]> comptes = new ConcurrentHashMap<>();
    private final Map<String, String> jetons = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> alertes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> rendezVous = new ConcurrentHashMap<>();
    private final List<String> requetes = new CopyOnWriteArrayList<>();
    private volatile String telephone = "", urgence;
    private volatile boolean coupure;

    public Portail() throws IOException {
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/api/v1/", this::traiter);
        serveur.start();
    }

    public String base() { return "http://127.0.0.1:" + serveur.getAddress().getPort(); }

    public void arreter() { serveur.stop(0); }

    /** Forgets all data, tokens and requests. */
    public void vider() {
        comptes.clear(); jetons.clear(); alertes.clear(); rendezVous.clear(); requetes.clear();
        telephone = ""; urgence = null; coupure = false;
    }

    /** While cut, each request is dropped unanswered, as when the network fails. */
    public void coupure(boolean coupee) { coupure = coupee; }

    public void compte(String utilisateur, String motDePasse, String nom) {
        comptes.put(utilisateur, new String[]{ motDePasse, nom });
    }

    public void telephones(String principal, String urgence) { telephone = principal; this.urgence = urgence; }

    /** An alert sent at {@code quand} (seconds since the epoch). */
    public void alerte(String id, long quand, String message, String url) throws Exception {
        alertes.put(id, new JSONObject().put("id", id).put("quand", quand).put("message", message).put("url", url));
    }

    public void rendezVous(String id, long debut, int rappelMinutes, String titre, String texte, String url)
            throws Exception {
        rendezVous.put(id, new JSONObject().put("id", id).put("debut", debut)
                .put("rappel_minutes", rappelMinutes).put("titre", titre).put("texte", texte).put("url", url));
    }

    public void annulerRendezVous(String id) { rendezVous.remove(id); }

    /** The user a token was issued to, or null once it is revoked or unknown. */
    public String utilisateur(String jeton) { return jeton == null ? null : jetons.get(jeton); }

    /** "METHOD path?query" of each request received, in order. */
    public List<String> requetes() { return requetes; }

    private void traiter(HttpExchange echange) throws IOException {
        if (coupure) { echange.close(); return; }
        try {
            String chemin = echange.getRequestURI().getPath().substring("/api/v1/".length());
            String requete = echange.getRequestURI().getQuery();
            requetes.add(echange.getRequestMethod() + " " + chemin + (requete == null ? "" : "?" + requete));
            String texte = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject corps = new JSONObject(texte.isEmpty() ? "{}" : texte);
            if (chemin.equals("config")) {
                repondre(echange, 200, new JSONObject().put("telephone", telephone)
                        .put("telephone_urgence", urgence == null ? JSONObject.NULL : urgence));
                return;
            }
            if (chemin.equals("auth/login")) {
                String[] compte = comptes.get(corps.optString("username"));
                if (compte == null || !compte[0].equals(corps.optString("password"))) {
                    repondre(echange, 401, new JSONObject().put("message", "Identifiants invalides"));
                    return;
                }
                String jeton = UUID.randomUUID().toString();
                jetons.put(jeton, corps.getString("username"));
                repondre(echange, 200, new JSONObject().put("access_token", jeton)
                        .put("user", new JSONObject().put("name", compte[1])));
                return;
            }
            String entete = echange.getRequestHeaders().getFirst("Authorization");
            String jeton = entete != null && entete.startsWith("Bearer ") ? entete.substring(7) : null;
            if (utilisateur(jeton) == null) {
                repondre(echange, 401, new JSONObject().put("message", "Session expirée"));
                return;
            }
            switch (chemin) {
                case "auth/logout":
                    jetons.remove(jeton);
                    repondre(echange, 200, new JSONObject());
                    return;
                case "auth/lien-session":
                    String vers = corps.optString("vers", "");
                    repondre(echange, 200, new JSONObject().put("url", SITE + "/admin/session?cle="
                            + UUID.randomUUID() + (vers.isEmpty() ? "" : "&vers="
                            + URLEncoder.encode(vers, "UTF-8"))));
                    return;
                case "synchro":
                    long apres = requete != null && requete.startsWith("apres=")
                            ? Long.parseLong(requete.substring(6)) : 0;
                    JSONArray nouvelles = new JSONArray();
                    for (JSONObject a : alertes.values())
                        if (a.getLong("quand") > apres) nouvelles.put(new JSONObject(a.toString()));
                    repondre(echange, 200, new JSONObject().put("alertes", nouvelles)
                            .put("maintenant", System.currentTimeMillis() / 1000)
                            .put("rendez_vous", new JSONArray(rendezVous.values())));
                    return;
                default:
                    repondre(echange, 404, new JSONObject().put("message", "Introuvable"));
            }
        } catch (Exception e) {
            repondre(echange, 400, new JSONObject());
        }
    }

    private static void repondre(HttpExchange echange, int code, JSONObject corps) throws IOException {
        byte[] octets = corps.toString().getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        echange.sendResponseHeaders(code, octets.length);
        try (OutputStream out = echange.getResponseBody()) { out.write(octets); }
    }
}
