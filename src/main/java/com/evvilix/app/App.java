/*
 * Starts the app by creating notification channels and registering SyncWorker with WorkManager so
 * it runs in the background. Both work requests share a constraint that they run only with a
 * connected network. The periodic request is unique under "synchro", and the on-demand one is
 * unique under "synchro_maintenant".
 */
package com.evvilix.app;

import android.app.Application;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Point d'entrée de l'application. Crée les canaux de notification et planifie
 * la synchronisation en arrière-plan (app fermée comprise).
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Notifs.creerCanaux(this);
        // Runs on each process start, so scheduling must not disturb a schedule that already
        // exists.
        planifierSynchro(this);
    }

    /**
     * Network constraint shared by the periodic and the one-time requests.
     */
    private static Constraints reseau() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /** Synchro périodique (minimum système Android : toutes les 15 minutes). */
    static void planifierSynchro(Context context) {
        PeriodicWorkRequest demande = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(reseau())
                .build();
        // KEEP leaves any already queued "synchro" work in place, so restarting the app does not
        // reset the 15-minute cycle.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "synchro", ExistingPeriodicWorkPolicy.KEEP, demande);
    }

    /** Déclenche immédiatement une synchronisation. */
    static void synchroniserMaintenant(Context context) {
        OneTimeWorkRequest demande = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(reseau())
                .build();
        // REPLACE cancels a still-pending immediate sync and queues this one, so repeated calls
        // leave at most one waiting.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "synchro_maintenant", ExistingWorkPolicy.REPLACE, demande);
    }
}
