/*
 * Drives MainActivity and inspects its WebView through Robolectric's ShadowWebView: the URL it
 * last loaded, its reloads and back steps. Each test calls the WebViewClient, WebChromeClient and
 * DownloadListener the activity installed directly, as the WebView would. Tabs go through
 * BottomNavigationView, the "Plus" popup menu through Hote's helpers, and dialogs, toasts and
 * started intents are read from their shadows. controleur keeps the last built activity, so a test
 * can deliver a new intent to the same screen.
 */
package com.evvilix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import portail.Portail;

/** The main screen: the site in its WebView, the tabs, the menus and the page's requests. */
@RunWith(Hote.class)
public class EcranTest {
    private static final String SITE = Portail.SITE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Portail portail = Hote.Cycle.portail;
    /**
     * Set by each ouvrir; lienDeNotificationAuDemarrageEtEnCours uses it to send a new intent to
     * the running screen.
     */
    private ActivityController<MainActivity> controleur;

    private MainActivity ouvrir(Intent intent) {
        controleur = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controleur.get();
    }

    private MainActivity ouvrir() { return ouvrir(new Intent(app, MainActivity.class)); }

    private static ShadowWebView web(Activity ecran) { return shadowOf((WebView) ecran.findViewById(R.id.web)); }

    private static WebViewClient client(Activity ecran) { return web(ecran).getWebViewClient(); }

    private static BottomNavigationView nav(Activity ecran) { return ecran.findViewById(R.id.nav); }

    /**
     * Takes the next started intent off the shadow's queue, so two calls check two different
     * starts. It is false when nothing was started or the intent names no component.
     */
    private static boolean ouvre(Activity ecran, Class<?> classe) {
        Intent suivant = shadowOf(ecran).getNextStartedActivity();
        return suivant != null && suivant.getComponent() != null
                && suivant.getComponent().getClassName().equals(classe.getName());
    }

    @Test
    public void accueilRafraichirHorsLigneEtRetour() throws Exception {
        MainActivity ecran = ouvrir();
        // In French the home page is the site root with a trailing slash.
        assertEquals(SITE + "/", web(ecran).getLastLoadedUrl());
        Hote.rafraichir(ecran);
        assertEquals(1, web(ecran).getReloadInvocations());

        View horsLigne = ecran.findViewById(R.id.hors_ligne);
        // An error on a sub-resource leaves the offline view hidden; only a main-frame error shows
        // it.
        client(ecran).onReceivedError(null, Hote.requete(SITE + "/logo.png", false), null);
        assertEquals(View.GONE, horsLigne.getVisibility());
        client(ecran).onReceivedError(null, Hote.requete(SITE + "/", true), null);
        assertEquals(View.VISIBLE, horsLigne.getVisibility());
        // Retrying hides the offline view and reloads, which makes the second reload after the
        // pull-down one.
        ecran.findViewById(R.id.reessayer).performClick();
        assertEquals(View.GONE, horsLigne.getVisibility());
        assertEquals(2, web(ecran).getReloadInvocations());

        // Back goes back in the page history while the WebView can; otherwise it finishes the
        // activity.
        web(ecran).setCanGoBack(true);
        ecran.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web(ecran).getGoBackInvocations());
        web(ecran).setCanGoBack(false);
        ecran.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ecran.isFinishing());
    }

    @Test
    public void ongletsChargentLeurPageEtSuiventLaPage() {
        MainActivity ecran = ouvrir();
        // Choosing the request tab loads /soumission.
        nav(ecran).setSelectedItemId(R.id.nav_demande);
        assertEquals(SITE + "/soumission", web(ecran).getLastLoadedUrl());
        // A finished page selects the tab that matches its path: /admin pages select the team tab.
        client(ecran).onPageFinished(null, SITE + "/admin/clients");
        assertEquals(R.id.nav_equipe, nav(ecran).getSelectedItemId());
        // An English path with a query string still maps to the request tab.
        client(ecran).onPageFinished(null, SITE + "/en/quote?x=1");
        assertEquals(R.id.nav_demande, nav(ecran).getSelectedItemId());
        // Any other page falls back to the home tab.
        client(ecran).onPageFinished(null, SITE + "/services");
        assertEquals(R.id.nav_accueil, nav(ecran).getSelectedItemId());
        assertEquals(SITE + "/soumission", web(ecran).getLastLoadedUrl()); // following loads nothing
    }

    @Test
    public void equipeDemandeLaConnexionPuisOuvreLeLienDeSession() throws Exception {
        MainActivity ecran = ouvrir();
        nav(ecran).setSelectedItemId(R.id.nav_equipe);
        // With no session, the team tab opens LoginActivity instead of a page.
        assertTrue(ouvre(ecran, LoginActivity.class));

        Hote.connecter(app);
        nav(ecran).setSelectedItemId(R.id.nav_equipe);
        // Once logged in, the tab loads a session link whose key comes back asynchronously, so the
        // test waits for it; the team tab stays selected.
        Hote.attendre(() -> web(ecran).getLastLoadedUrl().startsWith(SITE + "/admin/session?cle="));
        assertEquals(R.id.nav_equipe, nav(ecran).getSelectedItemId());
    }

    @Test
    public void lienRefuseEffaceLaSessionEtRedemandeLaConnexion() throws Exception {
        MainActivity ecran = ouvrir();
        // The session is stored after the screen opened, with a token the portal refuses; the
        // refused link clears the session and asks for login again.
        Session.enregistrer(app, "jeton-revoque", "Marie");
        nav(ecran).setSelectedItemId(R.id.nav_equipe);
        Hote.attendre(() -> !Session.connecte(app));
        assertTrue(ouvre(ecran, LoginActivity.class));
    }

    @Test
    public void deconnexionParLeSite() throws Exception {
        String jeton = Hote.connecter(app);
        CookieManager.getInstance().setCookie(SITE, "session=abc");
        MainActivity ecran = ouvrir();
        nav(ecran).setSelectedItemId(R.id.nav_demande);
        assertTrue(client(ecran).shouldOverrideUrlLoading(null, Hote.requete("evvilix://deconnexion", true)));
        assertFalse(Session.connecte(app));
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertEquals(ecran.getString(R.string.deconnecte), ShadowToast.getTextOfLatestToast());
        assertEquals(SITE + "/", web(ecran).getLastLoadedUrl());
        // The portal revokes the token asynchronously, so the test waits for it.
        Hote.attendre(() -> portail.utilisateur(jeton) == null);
    }

    @Test
    public void menuPlusPagesVersionEtLangue() {
        MainActivity ecran = ouvrir();
        // Entries are looked up by item id through Hote.position, not by their place in the list.
        ListView menu = Hote.menuPlus(ecran);
        assertEquals(-1, Hote.position(menu, 3)); // logout only when connected
        MenuItem version = (MenuItem) menu.getAdapter().getItem(Hote.position(menu, 4));
        // The version line is shown but disabled.
        assertEquals("Version 1.4", version.getTitle().toString());
        assertFalse(version.isEnabled());
        Hote.choisir(menu, 1);
        assertEquals(SITE + "/produits", web(ecran).getLastLoadedUrl());
        Hote.choisir(Hote.menuPlus(ecran), 6);
        assertEquals(SITE + "/signalement", web(ecran).getLastLoadedUrl());

        // Item 2 switches the stored language to English; a newly opened screen picks it up, with
        // its home at /en and the language item now offering French.
        Hote.choisir(Hote.menuPlus(ecran), 2);
        assertEquals("en", Prefs.langue(app));
        MainActivity anglais = ouvrir();
        assertEquals(SITE + "/en", web(anglais).getLastLoadedUrl());
        assertEquals("Français", anglais.getString(R.string.menu_langue));
        Hote.choisir(Hote.menuPlus(anglais), 5);
        // In English, item 5 loads the /en/about page.
        assertEquals(SITE + "/en/about", web(anglais).getLastLoadedUrl());
    }

    @Test
    public void appelerProposeLesNumerosDuServeur() throws Exception {
        // The screen fetches the phone numbers on opening; the test waits until Prefs.urgence is
        // filled before opening the call tab.
        portail.telephones("(514) 555-0100", "514-555-0199");
        MainActivity ecran = ouvrir();
        Hote.attendre(() -> !Prefs.urgence(app).isEmpty());
        nav(ecran).setSelectedItemId(R.id.nav_appeler);
        AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
        // The call dialog lists both numbers from the server.
        assertEquals(2, dialogue.getListView().getAdapter().getCount());
        dialogue.getListView().performItemClick(null, 1, 1);
        Intent appel = shadowOf(ecran).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, appel.getAction());
        // The second number, "514-555-0199", is dialled as "+15145550199": digits only, with a +1
        // prefix.
        assertEquals("tel:+15145550199", appel.getDataString());
    }

    @Test
    public void liensExternesTelephoneEtConnexion() {
        MainActivity ecran = ouvrir();
        // A page on the site returns false, so the WebView loads it itself.
        assertFalse(client(ecran).shouldOverrideUrlLoading(null, Hote.requete(SITE + "/services", true)));
        // Another host opens outside the app with ACTION_VIEW.
        assertTrue(client(ecran).shouldOverrideUrlLoading(null, Hote.requete("https://ailleurs.example/x", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(ecran).getNextStartedActivity().getAction());
        // A tel: link opens the dialler rather than loading anything.
        assertTrue(client(ecran).shouldOverrideUrlLoading(null, Hote.requete("tel:5145550100", true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(ecran).getNextStartedActivity().getAction());
        // The site's /connexion page is replaced by the native login screen.
        assertTrue(client(ecran).shouldOverrideUrlLoading(null, Hote.requete(SITE + "/connexion", true)));
        assertTrue(ouvre(ecran, LoginActivity.class));
    }

    @Test
    public void fichiersAvecCaptureParLeFournisseur() {
        // With the camera granted, the chooser's first extra intent is a capture whose output is a
        // FileProvider Uri under /captures/.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity ecran = ouvrir();
        Uri[][] recu = new Uri[1][];
        web(ecran).getWebChromeClient().onShowFileChooser(null, valeur -> recu[0] = valeur,
                Hote.images());
        Intent choix = shadowOf(ecran).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) choix.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri capture = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evvilix.app.fichiers", capture.getAuthority());
        assertTrue(capture.getPath().startsWith("/captures/"));
        // A result with no data means the capture was taken, so the page receives the capture Uri
        // alone.
        shadowOf(ecran).receiveResult(choix, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{ capture }, recu[0]);
    }

    @Test
    public void microAccordeAuSiteSeulement() {
        // The app holds RECORD_AUDIO, yet the page's request is granted only for the site's
        // origin.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity ecran = ouvrir();
        String[] reponse = new String[1];
        for (String origine : new String[]{ SITE, "https://ailleurs.example" }) {
            web(ecran).getWebChromeClient().onPermissionRequest(
                    Hote.micro(origine, accord -> reponse[0] = origine + " " + accord));
            // reponse is overwritten on each pass of the loop, so each check sees its own origin's
            // answer.
            assertEquals(origine + (origine.equals(SITE) ? " accordé" : " refusé"), reponse[0]);
        }
    }

    @Test
    public void telechargementAvecLesCookies() {
        MainActivity ecran = ouvrir();
        // The cookie is set after opening, so the download picks it up when it starts.
        CookieManager.getInstance().setCookie(SITE, "session=abc");
        web(ecran).getDownloadListener().onDownloadStart(SITE + "/facture.pdf", "agent",
                "attachment; filename=facture.pdf", "application/pdf", 100);
        DownloadManager.Request envoi = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        // The download request carries the site's cookies as a Cookie header.
        assertTrue(shadowOf(envoi).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertEquals(ecran.getString(R.string.telechargement), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lienDeNotificationAuDemarrageEtEnCours() throws Exception {
        // An EXTRA_URL at launch loads that page instead of the home page.
        MainActivity ecran = ouvrir(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, SITE + "/suivi/4"));
        assertEquals(SITE + "/suivi/4", web(ecran).getLastLoadedUrl());
        Hote.connecter(app);
        // A later intent to an /admin page goes through the session link, with the target
        // appended, encoded, as "vers".
        controleur.newIntent(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, SITE + "/admin/bons/4"));
        Hote.attendre(() -> web(ecran).getLastLoadedUrl().endsWith("&vers=" + Uri.encode(SITE + "/admin/bons/4")));
    }

    @Test
    public void permissionDeNotificationDemandeeSiAbsente() throws Exception {
        Hote.connecter(app);
        MainActivity ecran = ouvrir();
        // Logged in and lacking the permission, the screen asks for POST_NOTIFICATIONS.
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(ecran).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once granted, a newly opened screen asks for nothing.
        assertNull(shadowOf(ouvrir()).getLastRequestedPermission());
    }
}
