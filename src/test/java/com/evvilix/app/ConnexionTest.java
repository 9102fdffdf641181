/*
 * Drives LoginActivity through its two fields and its button, and calls Api.appel directly, both
 * against the shared portal. saisir builds the screen, fills it and clicks; erreur then waits for
 * the error line to appear. The tests cover a successful login with an encrypted token, refusal of
 * an empty field before any request, the server's message against the network error, and the codes
 * carried by Api.Erreur.
 */
package com.evvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import portail.Portail;

/** The native login screen and the API client's error paths. */
@RunWith(Hote.class)
public class ConnexionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Portail portail = Hote.Cycle.portail;

    private LoginActivity saisir(String utilisateur, String motDePasse) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // any text goes in.
        LoginActivity ecran = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) ecran.findViewById(R.id.utilisateur)).setText(utilisateur);
        ((EditText) ecran.findViewById(R.id.mot_de_passe)).setText(motDePasse);
        // The click only starts the login; callers wait with Hote.attendre for its result.
        ecran.findViewById(R.id.connecter).performClick();
        return ecran;
    }

    private String erreur(LoginActivity ecran) throws Exception {
        TextView erreur = ecran.findViewById(R.id.erreur);
        // The error line shows only once the request has answered, so this waits for it to become
        // visible, for up to ten seconds.
        Hote.attendre(() -> erreur.getVisibility() == TextView.VISIBLE);
        return erreur.getText().toString();
    }

    @Test
    public void connexionGardeLeJetonChiffreEtSynchronise() throws Exception {
        portail.compte("marie", "secret", "Marie Roy");
        // The spaces around the user name are trimmed: the portal ties the token to "marie".
        LoginActivity ecran = saisir(" marie ", "secret");
        Hote.attendre(ecran::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ecran).getResultCode());
        assertEquals("marie", portail.utilisateur(Session.jeton(app)));
        // The raw token must not appear inside the stored "jeton_chiffre" value.
        assertTrue(!Prefs.sp(app).getString("jeton_chiffre", "").contains(Session.jeton(app)));
        assertEquals("Marie Roy", Prefs.sp(app).getString("nom", null));
        // A successful login is followed by a sync request to the portal.
        Hote.attendre(() -> portail.requetes().contains("GET synchro"));
    }

    @Test
    public void champVideRefuseSansAppel() throws Exception {
        // An empty password is refused on the screen, and the portal records no request.
        assertEquals("Remplissez les deux champs", erreur(saisir("marie", "")));
        assertTrue(portail.requetes().isEmpty());
    }

    @Test
    public void echecMontreLeMessageDuServeurOuLErreurReseau() throws Exception {
        portail.compte("marie", "secret", "Marie Roy");
        // A wrong password shows the server's own message and stores no token.
        assertEquals("Identifiants invalides", erreur(saisir("marie", "faux")));
        assertNull(Session.jeton(app));
        portail.coupure(true);
        LoginActivity ecran = saisir("marie", "secret");
        // During an outage the screen shows the app's erreur_reseau text instead of a server
        // message.
        assertEquals(ecran.getString(R.string.erreur_reseau), erreur(ecran));
    }

    @Test
    public void apiDonneLeCodeEtLeMessage() throws Exception {
        try {
            // An unknown token gets HTTP 401, with the server's message as the exception's
            // message.
            Api.appel("GET", "synchro", null, "inconnu");
            // Reached only if the call returned, which makes the test fail.
            throw new AssertionError();
        } catch (Api.Erreur e) {
            assertEquals(401, e.code);
            assertEquals("Session expirée", e.getMessage());
        }
        try {
            // A valid token on a path the portal lacks gives 404.
            Api.appel("GET", "inexistant", null, Hote.connecter(app));
            throw new AssertionError();
        } catch (Api.Erreur e) {
            assertEquals(404, e.code);
        }
        portail.coupure(true);
        try {
            Api.appel("GET", "config", null, null);
            throw new AssertionError();
        } catch (Api.Erreur e) {
            // With no connection, Api.Erreur carries code 0 and a null message, which sets it
            // apart from any HTTP status.
            assertEquals(0, e.code);
            assertNull(e.getMessage());
        }
    }
}
