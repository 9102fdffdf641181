/*
 * Sets up two high-importance notification channels and posts notifications whose tap opens
 * MainActivity with the url extra, so the activity loads that address. montrer quietly returns
 * without the notification permission on API 33 and up, and it ignores a SecurityException at post
 * time.
 */
package com.evvilix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** Création des canaux et affichage des notifications. */
final class Notifs {
    private Notifs() {}

    /**
     * Channel ids that callers pass as the canal argument to montrer.
     */
    static final String CANAL_ALERTES = "alertes";
    static final String CANAL_RDV = "rendez_vous";

    /** Crée les canaux de notification (sans effet s'ils existent déjà). */
    static void creerCanaux(Context contexte) {
        NotificationManager gestionnaire = contexte.getSystemService(NotificationManager.class);
        gestionnaire.createNotificationChannel(new NotificationChannel(
                CANAL_ALERTES, contexte.getString(R.string.canal_alertes), NotificationManager.IMPORTANCE_HIGH));
        gestionnaire.createNotificationChannel(new NotificationChannel(
                CANAL_RDV, contexte.getString(R.string.canal_rdv), NotificationManager.IMPORTANCE_HIGH));
    }

    /** Affiche une notification qui ouvre {@code url} dans l'app au toucher. */
    @SuppressLint("MissingPermission")
    static void montrer(Context contexte, int id, String canal, String titre, String texte, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                contexte, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return; // pas autorisé : on n'insiste pas
        }
        // NEW_TASK allows launching from a non-activity context; CLEAR_TOP reuses an open
        // MainActivity, which then receives the address through onNewIntent or onCreate.
        Intent intent = new Intent(contexte, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code keeps one PendingIntent per id.
        // UPDATE_CURRENT replaces the url extra when the same id is posted again.
        PendingIntent toucher = PendingIntent.getActivity(contexte, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notif = new NotificationCompat.Builder(contexte, canal)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ContextCompat.getColor(contexte, R.color.marque))
                .setContentTitle(titre)
                .setContentText(texte)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texte))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(toucher);
        try {
            // Posting again with the same id replaces the notification already shown.
            NotificationManagerCompat.from(contexte).notify(id, notif.build());
        } catch (SecurityException ignored) {
            // Permission retirée entre-temps.
        }
    }
}
