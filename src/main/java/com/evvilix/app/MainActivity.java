/*
 * Shows the company's mobile site in a WebView and keeps the bottom navigation tab in step with
 * the pages that load. Team console access works by trading the stored session token for a session
 * link through Api. When there is no token, or the server rejects it, the activity opens
 * LoginActivity and continues in the connexion result callback. File pickers and microphone
 * requests from the page are routed through Android permission launchers, using pending fields
 * that each callback reads and then clears. Network calls run on plain threads and switch back
 * with runOnUiThread before they touch any view.
 */
package com.evvilix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** L'application : le site mobile dans une vue Web, avec la connexion de l'équipe et l'appel du bureau. */
public class MainActivity extends AppCompatActivity {
    /** Extra optionnel : une adresse précise à charger (venant d'une notification). */
    static final String EXTRA_URL = "url";

    private WebView web;
    private SwipeRefreshLayout tirer;
    private ProgressBar progression;
    private View horsLigne;
    private BottomNavigationView nav;
    /**
     * navSilencieuse is true only while selectionner changes the tab from code, so the item
     * listener does not reload a page. erreurPage is set by a main-frame load error and cleared
     * when a page starts, so the onPageFinished that follows an error leaves the offline view
     * visible.
     */
    private boolean navSilencieuse, erreurPage;

    // État en cours pour les permissions asynchrones (fichiers, micro, connexion).
    private ValueCallback<Uri[]> retourFichiers;
    /**
     * Content Uri given to the camera app; it becomes the picker result when an OK result carries
     * no data.
     */
    private Uri captureEnCours;
    /**
     * Picker intent built in onShowFileChooser and kept while the camera permission is being
     * asked; lancerChoix uses it and then clears it.
     */
    private Intent choixEnAttente;
    /**
     * Microphone request from the page, held until the system answers the RECORD_AUDIO prompt.
     */
    private PermissionRequest demandeWeb;

    private final ActivityResultLauncher<Intent> choisirFichiers = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Returns early if the callback was already answered, for example after an
                // ActivityNotFoundException in lancerChoix.
                if (retourFichiers == null) return;
                Uri[] resultat = null;
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    // A multi-selection in ClipData takes priority over the single data Uri, so
                    // picking three files produces an array of three.
                    if (data != null && data.getClipData() != null) {
                        resultat = new Uri[data.getClipData().getItemCount()];
                        for (int i = 0; i < resultat.length; i++)
                            resultat[i] = data.getClipData().getItemAt(i).getUri();
                    } else if (data != null && data.getData() != null) {
                        resultat = new Uri[]{ data.getData() };
                    } else if (captureEnCours != null) {
                        resultat = new Uri[]{ captureEnCours };
                    }
                }
                // A cancel or empty result still answers with null, so the page's file input can
                // open the chooser again.
                retourFichiers.onReceiveValue(resultat);
                retourFichiers = null;
                captureEnCours = null;
            });

    /**
     * The chooser opens whatever the answer is; the camera entries are added only when permission
     * was granted.
     */
    private final ActivityResultLauncher<String> permissionCamera = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), accorde -> lancerChoix(accorde));

    private final ActivityResultLauncher<String> permissionMicro = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), accorde -> {
                // Ignores answers that arrive after the pending web request was already handled.
                if (demandeWeb == null) return;
                if (accorde) demandeWeb.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                else demandeWeb.deny();
                demandeWeb = null;
            });

    /**
     * The answer is not used; Notifs.montrer checks the permission itself each time it posts.
     */
    private final ActivityResultLauncher<String> permissionNotifs = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), accorde -> {});

    /** Après la connexion native, on ouvre la console dans la vue Web. */
    private final ActivityResultLauncher<Intent> connexion = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // After a successful login, asks for notification permission and then opens the
                // console at the destination saved before login.
                if (result.getResultCode() == RESULT_OK) {
                    demanderNotifications();
                    ouvrirEquipe(this.apresConnexion);
                } else {
                    // On cancel, moves the tab back to home without reloading, and loads home only
                    // if no page was ever loaded, as when login started from onCreate.
                    selectionner(R.id.nav_accueil);
                    if (web.getUrl() == null) charger(site(""));
                }
                // The saved destination is cleared on both paths, so a later login does not reuse
                // it.
                apresConnexion = null;
            });
    /**
     * Destination address kept across the LoginActivity round trip, or null for the console's
     * default page.
     */
    private String apresConnexion;

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(Langue.appliquer(base)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Encoches / barre système : on cale la racine sur les marges visibles.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.racine), (vue, fenetre) -> {
            // Includes the keyboard inset, so the bottom padding grows while the keyboard is open
            // and focused fields stay visible.
            Insets barres = fenetre.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            vue.setPadding(barres.left, barres.top, barres.right, barres.bottom);
            return fenetre;
        });

        web = findViewById(R.id.web);
        tirer = findViewById(R.id.tirer);
        progression = findViewById(R.id.progression);
        horsLigne = findViewById(R.id.hors_ligne);
        nav = findViewById(R.id.nav);

        preparerWeb();

        tirer.setColorSchemeColors(ContextCompat.getColor(this, R.color.marque));
        // The refresh spinner is stopped later in onPageFinished or onReceivedError.
        tirer.setOnRefreshListener(() -> web.reload());

        findViewById(R.id.reessayer).setOnClickListener(v -> {
            horsLigne.setVisibility(View.GONE);
            // With no page ever loaded there is nothing to reload, so home is loaded instead.
            if (web.getUrl() == null) charger(site("")); else web.reload();
        });

        nav.setOnItemSelectedListener(item -> {
            // Returning true keeps a tab selected from code highlighted without loading its page
            // again.
            if (navSilencieuse) return true;
            int id = item.getItemId();
            if (id == R.id.nav_accueil) { charger(site("")); return true; }
            if (id == R.id.nav_demande) { charger(site(anglais() ? "quote" : "soumission")); return true; }
            if (id == R.id.nav_equipe) { ouvrirEquipe(null); return true; }
            // Returning false keeps the previous tab highlighted, since calling is an action and
            // not a page.
            if (id == R.id.nav_appeler) { proposerAppel(); return false; } // action, pas de changement d'onglet
            if (id == R.id.nav_plus) { menuPlus(); }
            return false;
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // While the offline view covers the page, back closes the activity instead of
                // stepping through hidden history.
                if (horsLigne.getVisibility() == View.VISIBLE) { finish(); return; }
                if (web.canGoBack()) web.goBack(); else finish();
            }
        });

        // Reprise après rotation, ou chargement d'origine (avec saut éventuel d'une notification).
        if (savedInstanceState != null) {
            // After a configuration change, the WebView history is restored instead of loading
            // home again.
            web.restoreState(savedInstanceState);
        } else if (!ouvrirDepuis(getIntent())) {
            charger(site(""));
        }

        // Runs on every creation, so the phone numbers are refreshed after each recreate.
        rafraichirCoordonnees();
        // Connecté : demande les notifications et lance une synchronisation.
        if (Session.connecte(this)) {
            demanderNotifications();
            App.synchroniserMaintenant(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); ouvrirDepuis(intent); }

    @Override
    protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); web.saveState(outState); }

    /** Charge l'URL d'extra si présente ; renvoie true si une navigation a eu lieu. */
    private boolean ouvrirDepuis(Intent intent) {
        // Accepts only non-empty addresses on the site's host. Any address containing /admin goes
        // through ouvrirEquipe, so it gets a token link or a login first.
        String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        if (url != null && !url.isEmpty() && interne(Uri.parse(url))) {
            if (url.contains("/admin")) ouvrirEquipe(url); else charger(url);
            return true;
        }
        return false;
    }

    // --- Adresses ---------------------------------------------------------------------------

    private boolean anglais() { return "en".equals(Prefs.langue(this)); }

    /** Adresse du site avec le bon préfixe de langue : /, /en, /soumission, /en/quote… */
    private String site(String page) {
        // Examples: French "" gives the base with "/", English "" gives base + "/en", and English
        // "quote" gives base + "/en/quote".
        String base = "https://entreprise.example" + (anglais() ? "/en" : "");
        return page.isEmpty() ? base + (anglais() ? "" : "/") : base + "/" + page;
    }

    /**
     * Hides the offline view before each load; onReceivedError shows it again if the new load
     * fails.
     */
    private void charger(String url) { horsLigne.setVisibility(View.GONE); web.loadUrl(url); }

    /** Vrai si l'URL reste sur le domaine du site. */
    private boolean interne(Uri uri) {
        // The host match ignores case and fails for a Uri with no host. The path must equal the
        // base path or sit under it.
        Uri base = Uri.parse("https://entreprise.example");
        String chemin = uri.getPath() == null ? "" : uri.getPath();
        return base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && (chemin.equals(base.getPath()) || chemin.startsWith(base.getPath() + "/"));
    }

    private void selectionner(int idItem) {
        // setSelectedItemId calls the item listener, so the flag around it stops that call from
        // loading a page.
        navSilencieuse = true;
        nav.setSelectedItemId(idItem);
        navSilencieuse = false;
    }

    // --- Console de l'équipe ----------------------------------------------------------------

    /** Crée un lien à jeton et ouvre la console dans la vue Web ; connexion native si besoin. */
    private void ouvrirEquipe(String destination) {
        String jeton = Session.jeton(this);
        // With no token, the destination is saved and LoginActivity is launched; the connexion
        // callback calls this method again after login.
        if (jeton == null) {
            apresConnexion = destination;
            connexion.launch(new Intent(this, LoginActivity.class));
            return;
        }
        progression.setVisibility(View.VISIBLE);
        progression.setIndeterminate(true);
        new Thread(() -> {
            try {
                JSONObject corps = new JSONObject();
                // "vers" is sent only when a destination exists. The reply must contain "url",
                // otherwise getString throws and the generic catch shows the offline view.
                if (destination != null) corps.put("vers", destination);
                JSONObject reponse = Api.appel("POST", "auth/lien-session", corps, jeton);
                String url = reponse.getString("url");
                runOnUiThread(() -> {
                    progression.setIndeterminate(false);
                    charger(url);
                    // Selects the team tab from code after the link load starts, so no second load
                    // is triggered.
                    selectionner(R.id.nav_equipe);
                });
            } catch (Api.Erreur e) {
                runOnUiThread(() -> {
                    progression.setIndeterminate(false);
                    progression.setVisibility(View.GONE);
                    // 401 or 403 means the token was refused: the session and reminders are
                    // cleared and login is relaunched with the same destination.
                    if (e.code == 401 || e.code == 403) {
                        // Jeton invalide : reconnexion propre.
                        Session.effacer(this);
                        Rappels.toutAnnuler(this);
                        apresConnexion = destination;
                        connexion.launch(new Intent(this, LoginActivity.class));
                    } else {
                        horsLigne.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> { progression.setIndeterminate(false); progression.setVisibility(View.GONE); horsLigne.setVisibility(View.VISIBLE); });
            }
        }).start();
    }

    private void deconnecter() {
        // The token is read before Session.effacer clears it, because the server logout below
        // still needs it.
        String jeton = Session.jeton(this);
        Session.effacer(this);
        Rappels.toutAnnuler(this);
        // Removing cookies also ends the site session inside the WebView.
        CookieManager.getInstance().removeAllCookies(null);
        // Ferme aussi la session côté serveur si atteignable.
        if (jeton != null) new Thread(() -> {
            // The server logout is best effort; local state is already cleared, so a failure is
            // ignored.
            try { Api.appel("POST", "auth/logout", null, jeton); } catch (Exception ignored) {}
        }).start();
        Toast.makeText(this, R.string.deconnecte, Toast.LENGTH_SHORT).show();
        charger(site(""));
        selectionner(R.id.nav_accueil);
    }

    // --- Appel du bureau --------------------------------------------------------------------

    private void proposerAppel() {
        String principal = Prefs.telephone(this);
        String urgence = Prefs.urgence(this);
        List<String> libelles = new ArrayList<>();
        List<String> numeros = new ArrayList<>();
        // The main number always comes first and each label is added with its number, so dialog
        // index i matches numeros index i.
        libelles.add(getString(R.string.appeler_principal, principal)); numeros.add(principal);
        // The emergency entry appears only when a non-empty emergency number is stored.
        if (!urgence.isEmpty()) { libelles.add(getString(R.string.appeler_urgence, urgence)); numeros.add(urgence); }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.appeler_titre)
                .setItems(libelles.toArray(new String[0]), (dialogue, i) -> composer(numeros.get(i)))
                .show();
    }

    /** +1 devant les numéros nord-américains à 10 chiffres, sinon +tel. */
    private void composer(String numero) {
        // Example: "(514) 555-0123" becomes "5145550123", which has 10 digits, so the result is
        // "+15145550123". "33 1 23 45 67 89" has 11 digits, so the result is "+33123456789".
        String seulsChiffres = numero.replaceAll("\\D+", "");
        String e164 = (seulsChiffres.length() == 10 ? "+1" : "+") + seulsChiffres;
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        externe(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + e164)));
    }

    // --- Menu « + » -------------------------------------------------------------------------

    private void menuPlus() {
        // Item ids are what the listener checks. The order argument only sets display position, so
        // id 2 (language) is shown fourth.
        PopupMenu menu = new PopupMenu(this, nav.findViewById(R.id.nav_plus));
        menu.getMenu().add(0, 1, 0, R.string.menu_produits);
        menu.getMenu().add(0, 5, 1, R.string.menu_apropos);
        menu.getMenu().add(0, 6, 2, R.string.menu_signaler);
        menu.getMenu().add(0, 2, 3, R.string.menu_langue);
        // The logout entry appears only for a connected session.
        if (Session.connecte(this)) menu.getMenu().add(0, 3, 4, R.string.menu_deconnexion);
        // Disabled entry that only displays the app version.
        menu.getMenu().add(0, 4, 5, getString(R.string.menu_version, BuildConfig.VERSION_NAME)).setEnabled(false);
        menu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == 1) { charger(site(anglais() ? "products" : "produits")); selectionner(R.id.nav_accueil); }
            if (id == 5) { charger(site(anglais() ? "about" : "a-propos")); selectionner(R.id.nav_accueil); }
            if (id == 6) { charger(site(anglais() ? "report" : "signalement")); selectionner(R.id.nav_accueil); }
            // Saves the other language and recreates. attachBaseContext then applies it again, and
            // site() uses the new prefix. The WebView restores its saved history rather than
            // loading home.
            if (id == 2) { Prefs.setLangue(this, anglais() ? "fr" : "en"); recreate(); }
            if (id == 3) deconnecter();
            return true;
        });
        menu.show();
    }

    // --- Utilitaires ------------------------------------------------------------------------

    private void externe(Intent intent) {
        // When no app can handle the intent, nothing happens and no message is shown.
        try { startActivity(intent); } catch (ActivityNotFoundException ignored) {}
    }

    private void demanderNotifications() {
        // Notification permission is requested at runtime only on API 33 and up, and only when not
        // yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                   != PackageManager.PERMISSION_GRANTED) {
            permissionNotifs.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /** Rafraîchit les numéros de téléphone depuis la configuration du serveur. */
    private void rafraichirCoordonnees() {
        new Thread(() -> {
            try {
                // Fetched without a token. A null telephone_urgence is stored as empty, which
                // hides the emergency entry. On failure the previously stored numbers are kept.
                JSONObject config = Api.appel("GET", "config", null, null);
                Prefs.setTelephones(this, config.optString("telephone", ""),
                        config.isNull("telephone_urgence") ? "" : config.optString("telephone_urgence", ""));
            } catch (Exception ignored) {}
        }).start();
    }

    // --- Configuration de la vue Web --------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private void preparerWeb() {
        WebSettings reglages = web.getSettings();
        reglages.setJavaScriptEnabled(true);              // le site fonctionne avec JS
        reglages.setDomStorageEnabled(true);
        // Lets page media start playing without a tap.
        reglages.setMediaPlaybackRequiresUserGesture(false);
        reglages.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        reglages.setAllowFileAccess(false);
        reglages.setSupportMultipleWindows(false);
        // Adds a suffix to the user agent so the site can tell it is running inside the app.
        reglages.setUserAgentString(reglages.getUserAgentString() + " EvviLixApp/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest requete) {
                Uri uri = requete.getUrl();
                String schema = uri.getScheme() == null ? "" : uri.getScheme();

                // App scheme: only the "deconnexion" host does anything (it logs out); every other
                // evvilix Uri is consumed and ignored.
                if (schema.equals("evvilix")) {                 // schéma app (ex. déconnexion)
                    if ("deconnexion".equals(uri.getHost())) deconnecter();
                    return true;
                }
                if (schema.equals("http") || schema.equals("https")) {
                    // http or https addresses off the site's host open in an external app instead
                    // of the WebView.
                    if (!interne(uri)) { externe(new Intent(Intent.ACTION_VIEW, uri)); return true; }
                    String chemin = uri.getPath() == null ? "" : uri.getPath();
                    // Page de connexion du site → connexion native.
                    if (requete.isForMainFrame() && chemin.endsWith("/connexion")) {
                        ouvrirEquipe(null);
                        return true;
                    }
                    // Returning false lets the WebView load site pages itself.
                    return false; // le reste reste dans la vue Web
                }
                // tel: mail: sms: → applications natives.
                externe(new Intent(schema.equals("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri));
                return true;
            }

            // Cleared at each page start, so only an error in the current load keeps the offline
            // view visible.
            @Override public void onPageStarted(WebView vue, String url, Bitmap icone) { erreurPage = false; }

            @Override
            public void onPageFinished(WebView vue, String url) {
                tirer.setRefreshing(false);
                if (!erreurPage) horsLigne.setVisibility(View.GONE);
                if (url == null) return;
                // Syncs the tab from the address. Example: ".../en/quote?x=1" contains "/quote?",
                // so the request tab is selected, and any /admin address selects the team tab.
                if (url.contains("/admin")) {
                    selectionner(R.id.nav_equipe);
                } else if (url.endsWith("/soumission") || url.endsWith("/quote")
                        || url.contains("/soumission?") || url.contains("/quote?")) {
                    selectionner(R.id.nav_demande);
                } else {
                    selectionner(R.id.nav_accueil);
                }
            }

            @Override
            public void onReceivedError(WebView vue, WebResourceRequest requete, WebResourceError erreur) {
                // Only main-frame failures show the offline view; failed images or scripts are
                // ignored.
                if (requete.isForMainFrame()) {
                    erreurPage = true;
                    tirer.setRefreshing(false);
                    horsLigne.setVisibility(View.VISIBLE);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView vue, int pourcent) {
                progression.setIndeterminate(false);
                progression.setProgress(pourcent);
                // The bar hides at 100 percent and shows for any lower value.
                progression.setVisibility(pourcent >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView vue, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Any older pending callback is answered with null before it is replaced, so it is
                // not left waiting.
                if (retourFichiers != null) retourFichiers.onReceiveValue(null);
                retourFichiers = callback;
                choixEnAttente = params.createIntent();
                choixEnAttente.setType("*/*"); // photos ET vidéos
                String[] types = params.getAcceptTypes();
                if (types != null && types.length > 0 && types[0] != null && !types[0].isEmpty())
                    choixEnAttente.putExtra(Intent.EXTRA_MIME_TYPES, types);
                choixEnAttente.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // If the camera is already allowed, the chooser opens now; otherwise the
                // permissionCamera callback opens it after the prompt.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    lancerChoix(true);
                } else {
                    permissionCamera.launch(Manifest.permission.CAMERA);
                }
                // Returning true takes over the request, so retourFichiers must be answered later.
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest requete) {
                boolean micro = false;
                for (String ressource : requete.getResources())
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(ressource)) micro = true;
                // Micro uniquement, et uniquement pour le site de l'app.
                if (!micro || requete.getOrigin() == null || !interne(requete.getOrigin())) {
                    requete.deny();
                    return;
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Only audio is granted, even if the page also asked for other resources.
                    requete.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                } else {
                    // Kept until the permissionMicro callback grants or denies it.
                    demandeWeb = requete;
                    permissionMicro.launch(Manifest.permission.RECORD_AUDIO);
                }
            }
        });

        web.setDownloadListener((url, agent, disposition, mime, taille) -> {
            try {
                DownloadManager.Request requete = new DownloadManager.Request(Uri.parse(url));
                // Cookies are passed on because DownloadManager runs outside the WebView and would
                // otherwise download without the session.
                String cookies = CookieManager.getInstance().getCookie(url); // téléchargement authentifié
                if (cookies != null) requete.addRequestHeader("Cookie", cookies);
                requete.addRequestHeader("User-Agent", agent);
                requete.setMimeType(mime);
                requete.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The saved name comes from the address, Content-Disposition and mime type, and
                // the file goes into the public Downloads folder.
                requete.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, disposition, mime));
                getSystemService(DownloadManager.class).enqueue(requete);
                Toast.makeText(this, R.string.telechargement, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {}
        });
    }

    /** Prépare l'intent de choix final : galerie/fichiers + caméra (photo+vidéo) en intent direct. */
    private void lancerChoix(boolean avecCamera) {
        // Both pending parts are required, so a permission answer that arrives after the chooser
        // was handled is ignored.
        if (retourFichiers == null || choixEnAttente == null) return;
        Intent choix = Intent.createChooser(choixEnAttente, getString(R.string.choisir_fichier));
        if (avecCamera) {
            try {
                File dossier = new File(getCacheDir(), "captures");
                //noinspection ResultOfMethodCallIgnored
                dossier.mkdirs();
                // A timestamped name gives each capture its own file in the cache.
                File fichier = new File(dossier, "photo-" + System.currentTimeMillis() + ".jpg");
                // getUriForFile throws if the file or authority is not set up for the provider,
                // and the catch then keeps gallery and files only.
                captureEnCours = FileProvider.getUriForFile(this, getPackageName() + ".fichiers", fichier);
                choix.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                        new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                .putExtra(MediaStore.EXTRA_OUTPUT, captureEnCours)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                        new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
                                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0),
                });
            } catch (Exception e) {
                captureEnCours = null; // on garde au moins galerie/fichiers
            }
        }
        try {
            choisirFichiers.launch(choix);
        } catch (ActivityNotFoundException e) {
            retourFichiers.onReceiveValue(null);
            retourFichiers = null;
        }
        // Cleared in every case, so the next onShowFileChooser builds a new intent.
        choixEnAttente = null;
    }
}
