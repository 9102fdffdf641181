/*
 * Checks the app's background side: start-up creates the two notification channels and a periodic
 * unique work named "synchro" that needs a connected network. A one-off "synchro_maintenant" pass
 * pulls alerts and appointments from the portal, posts notifications and sets reminder alarms. The
 * tests also cover a refused session, a network outage and the no-session case. All tests share
 * Hote.Cycle.portail, which is emptied before each test. Most tests cancel the periodic work and
 * then log in, so the portal only sees the passes the test starts itself.
 */
package com.evvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import portail.Portail;

/** App start, background sync (SyncWorker through WorkManager) and appointment reminders. */
@RunWith(Hote.class)
public class ArrierePlanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Portail portail = Hote.Cycle.portail;
    /**
     * Seconds since the epoch, the unit the portal's timestamps use here; alarm times are in
     * milliseconds, hence the "* 1000" in the assertions.
     */
    private final long maintenant = System.currentTimeMillis() / 1000;

    @Before
    public void permettre() {
        // Granted before every test, since several tests count the notifications a pass posts.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * Starts an immediate pass and polls WorkManager until it settles. It returns the last
     * WorkInfo, so each caller checks whether the pass succeeded or was put back for a retry.
     */
    private WorkInfo synchroniser() throws Exception {
        App.synchroniserMaintenant(app);
        WorkManager travail = WorkManager.getInstance(app);
        // One-slot array, because the lambda can only capture effectively final locals but must
        // hand the WorkInfo back.
        WorkInfo[] fin = new WorkInfo[1];
        Hote.attendre(() -> {
            try {
                fin[0] = travail.getWorkInfosForUniqueWork("synchro_maintenant").get().get(0);
                // && binds tighter than ||: done means SUCCEEDED, or ENQUEUED after at least one
                // run. A plain ENQUEUED with no attempt is only the wait before the first run, so
                // it keeps the loop polling.
                return fin[0].getState() == WorkInfo.State.SUCCEEDED || fin[0].getRunAttemptCount() > 0
                        && fin[0].getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                // Any failure, such as an empty list before the enqueue is recorded, counts as not
                // done yet, so Hote.attendre keeps polling until its ten seconds run out.
                return false;
            }
        });
        return fin[0];
    }

    /** Cancels the app's periodic pass, so that it runs alongside none of the passes a test makes. */
    private void sansSynchroPeriodique() throws Exception {
        // getResult().get() blocks until the cancellation is recorded, so no periodic run can
        // start after this returns.
        WorkManager.getInstance(app).cancelUniqueWork("synchro").getResult().get();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarmes() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void demarrageCreeLesCanauxEtLaSynchroPeriodique() throws Exception {
        // The test makes no call before these checks, so the channels and the periodic work come
        // from the app's own start in the Hote runner.
        NotificationManager notifs = app.getSystemService(NotificationManager.class);
        assertTrue(notifs.getNotificationChannel(Notifs.CANAL_ALERTES) != null);
        assertTrue(notifs.getNotificationChannel(Notifs.CANAL_RDV) != null);
        List<WorkInfo> synchro = WorkManager.getInstance(app).getWorkInfosForUniqueWork("synchro").get();
        App.planifierSynchro(app); // KEEP: a restart leaves the queued work in place
        // The same id before and after proves the periodic request was kept, not replaced by a new
        // one.
        assertEquals(synchro.get(0).getId(),
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("synchro").get().get(0).getId());
        // Reads the stored WorkSpec off the main thread and checks that its constraint asks for a
        // connected network.
        assertEquals(NetworkType.CONNECTED, CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app)
                .getWorkDatabase().workSpecDao().getWorkSpec(synchro.get(0).getId().toString()))
                .get().constraints.getRequiredNetworkType());
    }

    @Test
    public void synchroNotifieLesAlertesEtPoseLesRappels() throws Exception {
        sansSynchroPeriodique();
        Hote.connecter(app);
        // One alert from a minute ago, and one appointment an hour ahead with a 30-minute
        // reminder.
        portail.alerte("a1", maintenant - 60, "Technicien en route", Portail.SITE + "/suivi");
        portail.rendezVous("7", maintenant + 3600, 30, "Entretien", "Fournaise", Portail.SITE + "/rdv/7");
        assertEquals(WorkInfo.State.SUCCEEDED, synchroniser().getState());
        assertEquals(1, notifications().size());
        assertEquals("Technicien en route", shadowOf(notifications().get(0)).getContentText());
        // The reminder fires 30 minutes before the appointment: 3600 − 30 × 60 = 1800 s from now,
        // times 1000 for the alarm's milliseconds.
        assertEquals((maintenant + 1800) * 1000, alarmes().get(0).triggerAtTime);

        // The next pass asks only for newer alerts, so the first one is not shown again.
        long depuis = Prefs.derniereAlerte(app);
        synchroniser();
        // The second request carries the time of the last alert stored by the first pass as its
        // "apres" parameter.
        assertTrue(portail.requetes().contains("GET synchro?apres=" + depuis));
        assertEquals(1, notifications().size());
        assertEquals(1, alarmes().size()); // not planned twice

        // The alarm's broadcast shows the reminder.
        Intent diffusion = shadowOf(alarmes().get(0).operation).getSavedIntent();
        // The intent saved in the alarm's PendingIntent is handed straight to the receiver, as the
        // broadcast would deliver it.
        new RappelReceiver().onReceive(app, diffusion);
        Notification rappel = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100007);
        // A little time has passed since maintenant, so the 60 minutes left before the appointment
        // show as "59".
        assertEquals(app.getString(R.string.rdv_dans, "59") + " — Entretien", shadowOf(rappel).getContentTitle());
    }

    @Test
    public void rappelEchuMontreToutDeSuiteEtRendezVousDisparuAnnule() throws Exception {
        sansSynchroPeriodique();
        Hote.connecter(app);
        portail.rendezVous("8", maintenant + 600, 30, "Réparation", "", Portail.SITE);
        portail.rendezVous("9", maintenant + 7200, 30, "Inspection", "", Portail.SITE);
        synchroniser();
        assertEquals(1, notifications().size());
        assertEquals(1, alarmes().size());
        portail.annulerRendezVous("9");
        synchroniser();
        assertTrue(alarmes().isEmpty());
        assertEquals(1, notifications().size()); // the due one is not shown twice
    }

    @Test
    public void synchroRefuseeDeconnecteEtPanneReessaie() throws Exception {
        sansSynchroPeriodique();
        // A token the portal does not know, so the pass is refused.
        Session.enregistrer(app, "jeton-revoque", "Marie");
        // A refused session still ends the pass as SUCCEEDED, not as a retry, and the stored
        // session is cleared.
        assertEquals(WorkInfo.State.SUCCEEDED, synchroniser().getState());
        assertFalse(Session.connecte(app));

        Hote.connecter(app);
        portail.coupure(true);
        // A network failure keeps the session and returns the work to ENQUEUED after a run, which
        // synchroniser treats as done.
        assertEquals(WorkInfo.State.ENQUEUED, synchroniser().getState()); // retried later
        assertTrue(Session.connecte(app));
    }

    @Test
    public void sansSessionAucunAppel() throws Exception {
        // With no stored session, the pass succeeds without sending a single request.
        assertEquals(WorkInfo.State.SUCCEEDED, synchroniser().getState());
        assertTrue(portail.requetes().isEmpty());
        assertNull(Session.jeton(app));
    }
}
