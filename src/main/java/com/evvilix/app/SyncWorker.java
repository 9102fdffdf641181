/*
 * Runs as a WorkManager job. When a token exists, it fetches the alerts sent since the stored
 * time, passes each to Notifs.montrer, stores the server's time and hands the appointment list to
 * Rappels.planifier. A 401 or 403 logs the user out and returns success, so the job is not
 * retried; other failures request a retry.
 */
package com.evvilix.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vérifie périodiquement les alertes manquées par l'app : elle redemande au
 * serveur les alertes envoyées depuis sa dernière passe et repose les
 * rappels de rendez-vous.
 */
public class SyncWorker extends Worker {
    public SyncWorker(Context c, WorkerParameters p) {
        super(c, p);
    }

    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        String jeton = Session.jeton(c);
        // Non connecté : rien à surveiller.
        if (jeton == null) return Result.success();

        try {
            long depuis = Prefs.derniereAlerte(c);
            // A stored 0 means there was no earlier sync, so the call carries no apres filter.
            String q = depuis > 0 ? "?apres=" + depuis : "";
            JSONObject rep = Api.appel("GET", "synchro" + q, null, jeton);

            JSONArray alertes = rep.optJSONArray("alertes");
            if (alertes != null) {
                for (int i = 0; i < alertes.length(); i++) {
                    JSONObject a = alertes.getJSONObject(i);
                    // The same alert id always gives the same notification id.
                    Notifs.montrer(c, a.optString("id").hashCode(), Notifs.CANAL_ALERTES,
                            c.getString(R.string.app_name), a.optString("message"),
                            a.optString("url"));
                }
            }
            // This is written only after every alert is handled, so an earlier failure keeps the
            // old time and the next pass fetches those alerts again; the fallback is local time in
            // seconds.
            Prefs.setDerniereAlerte(c, rep.optLong("maintenant", System.currentTimeMillis() / 1000));

            // Rendez-vous : on (ré)pose les alarmes de rappel à l'heure exacte.
            JSONArray rdv = rep.optJSONArray("rendez_vous");
            Rappels.planifier(c, rdv != null ? rdv : new JSONArray());
            return Result.success();
        } catch (Api.Erreur e) {
            // Session invalide : on efface le jeton.
            if (e.code == 401 || e.code == 403) {
                Session.effacer(c);
                Rappels.toutAnnuler(c);
                return Result.success();
            }
            return Result.retry();
        } catch (Exception e) {
            return Result.retry(); // on réessaie plus tard
        }
    }
}
