/*
 * Turns the appointment list from a sync into local reminders. planifier walks the list, posts
 * overdue reminders at once through montrer and sets an alarm for the rest, whose broadcast
 * reaches RappelReceiver and so montrer later. Two string sets in Prefs carry state between
 * passes. One holds the ids that have an alarm, used to cancel alarms of vanished appointments.
 * The other holds the "id:start" keys already shown, which stop a reminder being shown twice.
 */
package com.evvilix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Planifie les rappels de rendez-vous avec AlarmManager : le téléphone
 * notifie localement à l'heure réglée. Les alarmes sont posées à partir de
 * la liste de rendez-vous récupérée par la synchronisation.
 */
final class Rappels {
    private Rappels() {}

    private static final String PLANIFIES = "rdv_planifies"; // régénéré à chaque passe
    private static final String MONTRES = "rdv_montres";     // rappels déjà montrés

    /** Pose les alarmes des rendez-vous et annule celles des rendez-vous disparus. */
    static void planifier(Context c, JSONArray liste) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        Set<String> planifiees = Prefs.ensemble(c, PLANIFIES);
        Set<String> montres = Prefs.ensemble(c, MONTRES);
        Set<String> nouvelles = new HashSet<>();
        Set<String> nouvellesMontrees = new HashSet<>();
        long maintenant = System.currentTimeMillis();

        for (int i = 0; i < liste.length(); i++) {
            JSONObject r = liste.optJSONObject(i);
            if (r == null) continue;
            int id = r.optInt("id");
            long debut = r.optLong("debut") * 1000;
            int avance = r.optInt("rappel_minutes");
            // The key uses the start in seconds, the same form montrer records, so a rescheduled
            // appointment gets a new key and is reminded again.
            String cle = id + ":" + r.optLong("debut");
            // Shown keys are carried over before any skip but only for appointments still listed,
            // so memory of vanished appointments is dropped.
            if (montres.contains(cle)) nouvellesMontrees.add(cle);

            if (avance <= 0 || debut <= maintenant) continue; // sans rappel, ou déjà commencé
            if (montres.contains(cle)) continue; // déjà prévenu ce rendez-vous précis
            // With a start of T ms and rappel_minutes 15, the alarm fires at T − 900 000 ms.
            long moment = debut - avance * 60_000L;
            PendingIntent pi = intention(c, id, r.optString("titre"),
                    r.optString("texte"), r.optString("url"), r.optLong("debut"));

            if (moment <= maintenant) {
                // L'heure du rappel est déjà passée : on le montre tout de suite.
                montrer(c, id, r.optString("titre"), r.optString("texte"),
                        r.optString("url"), r.optLong("debut"));
                nouvellesMontrees.add(cle);
                continue;
            }
            // On API 31 and later without exact-alarm permission, an inexact alarm is set instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Sans l'autorisation d'alarme exacte, on dégrade proprement.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, moment, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, moment, pi);
            }
            // Only ids that got an alarm are recorded. An appointment shown at once or already
            // shown is left out, so the loop below cancels any alarm still set for it.
            nouvelles.add(String.valueOf(id));
        }
        // Annule les alarmes de rendez-vous disparus (annulés/reportés).
        for (String ancienId : planifiees) {
            if (!nouvelles.contains(ancienId)) {
                try {
                    // Cancelling matches on the receiver and the request code, not the extras, so
                    // the empty values still find the alarm.
                    am.cancel(intention(c, Integer.parseInt(ancienId), "", "", "", 0));
                } catch (NumberFormatException ignored) {
                    // identifiant corrompu : rien à annuler
                }
            }
        }
        Prefs.setEnsemble(c, PLANIFIES, nouvelles);
        // On n'oublie une mémoire que pour les rendez-vous disparus (annulés).
        Prefs.setEnsemble(c, MONTRES, nouvellesMontrees);
    }

    /** Déconnexion : annule tout. */
    static void toutAnnuler(Context c) {
        // Passe une liste vide : chaque identifiant encore planifié est annulé.
        planifier(c, new JSONArray());
        Prefs.setEnsemble(c, MONTRES, new HashSet<>());
    }

    /** Affiche un rappel maintenant (récepteur d'alarme ou rappel en retard). */
    static void montrer(Context c, int id, String titre, String texte, String url, long debut) {
        // debut is in seconds, hence the times 1000; rdv_dans takes the minutes left.
        long minutes = Math.max(0, (debut * 1000 - System.currentTimeMillis()) / 60_000L);
        // L'identifiant de notification est décalé pour ne pas se confondre
        // avec celui des notifications d'alertes.
        Notifs.montrer(c, id + 100000, Notifs.CANAL_RDV,
                c.getString(R.string.rdv_dans, String.valueOf(minutes)) + " — " + titre,
                (texte != null && !texte.isEmpty()) ? texte : titre, url);
        // Mémoire des rappels déjà montrés : planifier ne les reposera pas.
        Set<String> montres = Prefs.ensemble(c, MONTRES);
        // Recording happens after showing, so a reminder fired by an alarm is remembered too and
        // the next planifier pass skips it.
        montres.add(id + ":" + debut);
        Prefs.setEnsemble(c, MONTRES, montres);
    }

    private static PendingIntent intention(Context c, int id, String titre,
                                           String texte, String url, long debut) {
        Intent i = new Intent(c, RappelReceiver.class)
                .putExtra("id", id).putExtra("titre", titre)
                .putExtra("texte", texte).putExtra("url", url)
                .putExtra("debut", debut);
        // The request code is the appointment id, so each appointment has one alarm slot.
        // FLAG_UPDATE_CURRENT puts the latest extras into an existing one.
        return PendingIntent.getBroadcast(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }
}
