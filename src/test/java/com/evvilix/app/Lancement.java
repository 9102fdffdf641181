/*
 * The start: runs the app in its host, Robolectric (through Hote), against the portal stand-in, as
 * a device does: App starts, MainActivity opens, and each action of -Dactions is what a user does
 * (tabs, menu, dialog choices, links, the site's requests, alarms, notifications). Whatever the app
 * starts is handled as the device would: LoginActivity is filled with the stand-in's account and
 * its result handed back, a tapped notification comes as a new intent, a loaded page finishes.
 * The screen is printed after each action and saved to target/ecran.png.
 *
 *     mvn -B test -Dtest=Lancement -Dactions=equipe,appeler,2
 */
package com.evvilix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import portail.Portail;

/**
 * Hote installs the content providers and the Cycle lifecycle. NATIVE graphics make drawing the
 * window produce real pixels for ecran.png. The "fr" qualifier gives the device a French locale.
 */
@RunWith(Hote.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr")
public class Lancement {
    /**
     * Base URL of the portal the app is pointed at; URL actions and the seeded links are built
     * from it.
     */
    private static final String SITE = Portail.SITE;
    /** The "Plus" menu's entries by their id in MainActivity (4 is the version line). */
    private static final List<String> MENU = Arrays.asList("", "produits", "langue", "deconnexion", "",
            "apropos", "signaler");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Portail portail = Hote.Cycle.portail;
    /**
     * Read from -Dcompte as "user:password", split at the first colon only, so a password may
     * itself contain colons.
     */
    private final String[] compte = System.getProperty("compte", "marie:secret").split(":", 2);
    private ActivityController<MainActivity> controleur;
    /**
     * page is the URL afficher last printed, which repondre uses to finish each new load once;
     * toast is the last toast printed, so only new ones get printed.
     */
    private String page, toast;
    /**
     * Keyed by identity, so each posted Notification object is printed once, even when two are
     * equal.
     */
    private final Set<Notification> montrees = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void demarrer() throws Exception {
        // Seconds, the unit the portal's times use.
        long maintenant = System.currentTimeMillis() / 1000;
        portail.compte("marie", "secret", "Marie Roy");
        portail.telephones("(514) 555-0100", "514-555-0199");
        // Seeds an alert from a minute ago and two appointments. The first is 600 s away, inside
        // its 15-minute (900 s) reminder window, so it is due at once. The second is 3 h away,
        // with its 30-minute reminder at 10800 − 1800 = 9000 s.
        portail.alerte("a1", maintenant - 60, "Nouveau bon de travail", SITE + "/admin/bons/4");
        portail.rendezVous("1", maintenant + 600, 15, "Entretien", "12 rue des Érables", SITE + "/admin/rdv/1");
        portail.rendezVous("2", maintenant + 3 * 3600, 30, "Installation", "8 av. du Parc", SITE + "/admin/rdv/2");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);

        // setup() runs the activity to resumed, as a device start would.
        controleur = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        System.out.println("Canaux : " + app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        afficher();
        // Trimmed and split on commas with any spaces around them; an empty entry does nothing but
        // print the screen again.
        for (String action : System.getProperty("actions", "equipe").trim().split("\\s*,\\s*")) {
            System.out.println("== " + action);
            if (!action.isEmpty()) faire(action);
            afficher();
        }
        View vue = ecran().getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(vue.getWidth(), vue.getHeight(), Bitmap.Config.ARGB_8888);
        vue.draw(new Canvas(image));
        try (FileOutputStream sortie = new FileOutputStream("target/ecran.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("Écran enregistré : target/ecran.png");
    }

    private MainActivity ecran() { return controleur.get(); }

    private WebView vue() { return ecran().findViewById(R.id.web); }

    private ShadowWebView web() { return shadowOf(vue()); }

    private WebViewClient client() { return web().getWebViewClient(); }

    /** What the user does. */
    private void faire(String action) throws Exception {
        BottomNavigationView nav = ecran().findViewById(R.id.nav);
        // getIdentifier returns 0 when no R.id.nav_<action> exists, so tab names are tried first.
        int onglet = app.getResources().getIdentifier("nav_" + action, "id", app.getPackageName());
        // indexOf gives 0 for "" and -1 when absent; the "entree > 0" test below rules out both,
        // and the second "" at 4 is never matched.
        int entree = MENU.indexOf(action);
        // The order of checks decides the meaning of an action: tab, then menu entry, then a
        // dialog row, then named actions. Anything else is a URL, given to
        // shouldOverrideUrlLoading and loaded only if the client does not take it.
        if (onglet != 0) nav.setSelectedItemId(onglet);
        else if (entree > 0) Hote.choisir(Hote.menuPlus(ecran()), entree);
        else if (action.matches("\\d")) choisirDialogue(Integer.parseInt(action) - 1);
        else if (action.equals("retour")) ecran().getOnBackPressedDispatcher().onBackPressed();
        else if (action.equals("rafraichir")) rafraichir();
        else if (action.equals("erreur"))
            client().onReceivedError(null, Hote.requete(web().getLastLoadedUrl(), true), null);
        else if (action.equals("reessayer")) ecran().findViewById(R.id.reessayer).performClick();
        else if (action.equals("fichier")) web().getWebChromeClient().onShowFileChooser(null,
                recu -> System.out.println("Fichiers reçus par la page : " + Arrays.toString(recu)), Hote.images());
        else if (action.equals("micro")) web().getWebChromeClient().onPermissionRequest(
                Hote.micro(SITE, reponse -> System.out.println("Micro " + reponse + " à " + SITE)));
        else if (action.equals("telecharger")) web().getDownloadListener().onDownloadStart(SITE + "/facture.pdf",
                "agent", "attachment; filename=facture.pdf", "application/pdf", 100);
        else if (action.equals("alarme")) for (ShadowAlarmManager.ScheduledAlarm alarme
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) alarme.operation.send();
        else if (action.equals("notification")) {
            // Taps the last active notification; with none, the index −1 throws.
            Notification[] liste = notificationsActives();
            liste[liste.length - 1].contentIntent.send();
        }
        else if (action.equals("synchro")) App.synchroniserMaintenant(app);
        else if (!client().shouldOverrideUrlLoading(null, Hote.requete(action, true))) vue().loadUrl(action);
        // Waits for background work first, so repondre sees every activity it started.
        patienter();
        repondre();
    }

    /** What the device does with what the app started: activities, page loads, recreation. */
    private void repondre() throws Exception {
        // Drains every activity start, each read once from the shadow's queue. LoginActivity is
        // filled and answered, and MainActivity intents go to the same screen through newIntent.
        // Any other intent is only printed, with its first extra intent when it is a chooser.
        for (Intent suivant; (suivant = shadowOf(app).getNextStartedActivity()) != null; ) {
            String classe = suivant.getComponent() == null ? "" : suivant.getComponent().getClassName();
            if (classe.equals(LoginActivity.class.getName())) connexion(suivant);
            else if (classe.equals(MainActivity.class.getName())) controleur.newIntent(suivant);
            else System.out.println("Ouvre : " + suivant.getAction() + " " + suivant.getDataString()
                    + (suivant.hasExtra(Intent.EXTRA_INITIAL_INTENTS)
                    ? " avec " + suivant.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0] : ""));
        }
        patienter();
        // A quit app is left alone; finishing for a configuration change is not quitting.
        if (ecran().isFinishing() && !ecran().isChangingConfigurations()) return;
        // After a language change, the screen is recreated as a device would, so attachBaseContext
        // applies the new locale through Langue.appliquer.
        if (!ecran().getResources().getConfiguration().getLocales().get(0).getLanguage().equals(Prefs.langue(app)))
            controleur.recreate();
        // An always-true condition just runs the main looper until it is idle.
        Hote.attendre(() -> true);
        String chargee = web().getLastLoadedUrl();
        // The shadow WebView only records loads, so this plays the page's end for each URL not
        // seen before, which lets the tab follow the page.
        if (chargee != null && !chargee.equals(page)) client().onPageFinished(vue(), chargee);
    }

    private void connexion(Intent demande) throws Exception {
        // Built from the same intent MainActivity started, so receiveResult below matches that
        // request.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, demande).setup().get();
        ((EditText) login.findViewById(R.id.utilisateur)).setText(compte[0]);
        ((EditText) login.findViewById(R.id.mot_de_passe)).setText(compte[1]);
        System.out.println("Connexion : " + compte[0]);
        login.findViewById(R.id.connecter).performClick();
        View erreur = login.findViewById(R.id.erreur);
        // Stops on whichever comes first, success (finishing) or a shown error.
        Hote.attendre(() -> login.isFinishing() || erreur.getVisibility() == View.VISIBLE);
        if (!login.isFinishing()) {
            System.out.println("Écran de connexion : " + ((TextView) erreur).getText());
            return;
        }
        // Hands the login's code and data back as the device would deliver the activity result.
        shadowOf(ecran()).receiveResult(demande, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        patienter();
    }

    /** Gives the app's background work (portal calls, WorkManager) time to land on the main thread. */
    private static void patienter() throws InterruptedException {
        // A fixed pause gives portal calls and WorkManager time to post to the main thread before
        // the looper is run.
        Thread.sleep(1500);
        Hote.attendre(() -> true);
    }

    /**
     * Clicks a row of the latest dialog, passing the position as the row id too.
     */
    private void choisirDialogue(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    private void rafraichir() throws Exception {
        Hote.rafraichir(ecran());
        System.out.println("Rechargements : " + web().getReloadInvocations());
    }

    /**
     * An array, so faire can take the last one by index.
     */
    private Notification[] notificationsActives() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
    }

    /** Prints what the screen shows. */
    private void afficher() {
        MainActivity ecran = ecran();
        // Once the app has quit, nothing else is printed.
        if (ecran.isFinishing()) { System.out.println("L'application est quittée."); return; }
        // Recorded here, and compared by repondre so each load is finished once.
        page = web().getLastLoadedUrl();
        BottomNavigationView nav = ecran.findViewById(R.id.nav);
        System.out.println("Page : " + page + (ecran.findViewById(R.id.hors_ligne).getVisibility() == View.VISIBLE
                ? "  [" + ecran.getString(R.string.hors_ligne_titre) + "]" : ""));
        System.out.println("Onglet : " + nav.getMenu().findItem(nav.getSelectedItemId()).getTitle()
                + "   Session : " + (Session.connecte(app) ? Prefs.sp(app).getString("nom", "") : "aucune"));
        Dialog dialogue = ShadowDialog.getLatestDialog();
        // Only a showing list dialog is printed, its rows numbered from 1 to match the digit
        // actions.
        if (dialogue instanceof AlertDialog && dialogue.isShowing()) {
            ListAdapter liste = ((AlertDialog) dialogue).getListView().getAdapter();
            StringBuilder texte = new StringBuilder("Dialogue :");
            for (int i = 0; i < liste.getCount(); i++) texte.append(" | ").append(i + 1).append(". ").append(liste.getItem(i));
            System.out.println(texte);
        }
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        // The latest popup is the "Plus" menu; it is printed only while it is showing.
        if (menu != null && menu.isShowing()) {
            ListAdapter liste = ((ListView) menu.getContentView()).getAdapter();
            StringBuilder texte = new StringBuilder("Menu :");
            for (int i = 0; i < liste.getCount(); i++) texte.append(" | ").append(((MenuItem) liste.getItem(i)).getTitle());
            System.out.println(texte);
        }
        // Printed only when the text differs from the last one printed, so the same toast twice in
        // a row prints once.
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
            System.out.println("Message : " + (toast = ShadowToast.getTextOfLatestToast()));
        // add is false for a notification already printed, so each one shows once across actions.
        for (Notification notification : notificationsActives())
            if (montrees.add(notification)) System.out.println("Notification : "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // As the app records them: each context has its own AlarmManager under Robolectric.
        System.out.println("Rappels planifiés : " + Prefs.ensemble(app, "rdv_planifies"));
    }
}
