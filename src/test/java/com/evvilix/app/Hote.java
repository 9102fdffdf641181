/*
 * Test host: Robolectric started as a device starts the app, with the manifest's content providers
 * (androidx.startup, which initialises WorkManager) installed before App.onCreate. Around each
 * test, Cycle installs the device key store stand-in, points the app at the portal stand-in (one
 * server per sandbox, emptied before each test), brings the network up, and afterwards clears the
 * singletons a new process would not have (WorkManager, its startup, FileProvider's roots).
 */
package com.evvilix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.widget.ListView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import appareil.MagasinCles;
import portail.Portail;

public class Hote extends RobolectricTestRunner {
    public Hote(Class<?> classe) throws InitializationError {
        super(classe);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod methode, Method corps) throws Throwable {
        Object environnement = ((AndroidSandbox) sandbox).getTestEnvironment();
        environnement.getClass().getMethod("setInstallContentProviders", boolean.class)
                .invoke(environnement, true);
        super.beforeTest(sandbox, methode, corps);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Cycle.class;
    }

    /** Runs the main looper until {@code condition} holds, for up to ten seconds. */
    static void attendre(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** A page's request for {@code url}, as the WebView hands it to its client. */
    static WebResourceRequest requete(String url, boolean principale) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The list of MainActivity's "Plus" menu, opened from its tab. */
    static ListView menuPlus(Activity ecran) {
        ((BottomNavigationView) ecran.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_plus);
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Where the entry with that item id stands in the menu, or -1. */
    static int position(ListView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) return i;
        return -1;
    }

    /** Clicks the entry with that item id, if the menu shows it (logout only does when connected). */
    static void choisir(ListView menu, int id) {
        int position = position(menu, id);
        if (position >= 0) menu.performItemClick(null, position, id);
    }

    /** A page's file input asking for images, as the WebView hands it to its chrome client. */
    static WebChromeClient.FileChooserParams images() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    /** Pulls MainActivity's page down, as the user's swipe does. */
    static void rafraichir(Activity ecran) throws ReflectiveOperationException {
        Field ecouteur = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ecouteur.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ecouteur.get(ecran.findViewById(R.id.tirer))).onRefresh();
    }

    /** A page from {@code origine} asking for the microphone; {@code reponse} gets "accordé" or "refusé". */
    static PermissionRequest micro(String origine, Consumer<String> reponse) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origine); }
            public String[] getResources() { return new String[]{ RESOURCE_AUDIO_CAPTURE }; }
            public void grant(String[] ressources) { reponse.accept("accordé"); }
            public void deny() { reponse.accept("refusé"); }
        };
    }

    /** Logs in to the portal stand-in as "marie" and stores the session; returns the token. */
    static String connecter(Context contexte) throws Exception {
        Cycle.portail.compte("marie", "secret", "Marie Roy");
        String jeton = Api.appel("POST", "auth/login", new JSONObject().put("username", "marie")
                .put("password", "secret"), null).getString("access_token");
        Session.enregistrer(contexte, jeton, "Marie Roy");
        return jeton;
    }

    /** Runs inside the sandbox, next to the app's classes. */
    public static class Cycle extends DefaultTestLifecycle {
        static Portail portail;

        @Override
        public void beforeTest(Method methode) {
            MagasinCles.installer();
            try {
                if (portail == null) {
                    portail = new Portail();
                    System.setProperty("evvilix.base", portail.base());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            portail.vider();
            super.beforeTest(methode);
        }

        /** The device's network comes up validated, as WorkManager's network constraint wants. */
        @Override
        public void prepareTest(Object test) {
            ConnectivityManager connectivite = RuntimeEnvironment.getApplication()
                    .getSystemService(ConnectivityManager.class);
            Network reseau = connectivite.getActiveNetwork();
            NetworkCapabilities capacites = ShadowNetworkCapabilities.newInstance();
            shadowOf(capacites).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivite).setNetworkCapabilities(reseau, capacites);
            for (ConnectivityManager.NetworkCallback rappel : new ArrayList<>(shadowOf(connectivite).getNetworkCallbacks()))
                rappel.onCapabilitiesChanged(reseau, capacites);
            super.prepareTest(test);
        }

        @Override
        public void afterTest(Method methode) {
            try {
                for (String nom : new String[]{ "sDefaultInstance", "sDelegatedInstance", "sInstance" }) {
                    Field champ = (nom.equals("sInstance") ? AppInitializer.class : WorkManagerImpl.class)
                            .getDeclaredField(nom);
                    champ.setAccessible(true);
                    champ.set(null, null);
                }
                // FileProvider keeps the roots of the first app's directories.
                Field racines = FileProvider.class.getDeclaredField("sCache");
                racines.setAccessible(true);
                ((Map<?, ?>) racines.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.afterTest(methode);
        }
    }
}
