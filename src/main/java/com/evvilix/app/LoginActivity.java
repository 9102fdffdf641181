/*
 * Login screen that takes an identifier and password and posts them with the device model to
 * auth/login on a background thread. On success it stores the returned token and user name through
 * Session, queues an immediate sync and finishes with RESULT_OK. On failure it re-enables the
 * button and shows either a network message or the server's message.
 */
package com.evvilix.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

/**
 * Écran de connexion : identifiant + mot de passe -> jeton d'accès (mémorisé localement).
 */
public class LoginActivity extends AppCompatActivity {

    private TextInputEditText utilisateur;
    private TextInputEditText motDePasse;
    private MaterialButton bouton;
    private TextView erreur;

    /**
     * Wraps the base context with Langue.appliquer before anything is inflated, so the layout and
     * strings use the language it selects.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(Langue.appliquer(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Pads the root by the system bar and keyboard insets, so the fields and button stay above
        // the on-screen keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.racine), (v, ins) -> {
            Insets b = ins.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return ins;
        });

        utilisateur = findViewById(R.id.utilisateur);
        motDePasse = findViewById(R.id.mot_de_passe);
        bouton = findViewById(R.id.connecter);
        erreur = findViewById(R.id.erreur);

        bouton.setOnClickListener(v -> connecter());
        // The keyboard's Done action on the password field submits just like the button, so not
        // while the button is disabled by a request, and other actions are not consumed.
        motDePasse.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) { if (bouton.isEnabled()) connecter(); return true; }
            return false;
        });
    }

    private void connecter() {
        // The identifier is trimmed but the password is kept exactly as typed. If either is empty,
        // a prompt is shown and no request is sent.
        String id = utilisateur.getText() == null ? "" : utilisateur.getText().toString().trim();
        String mdp = motDePasse.getText() == null ? "" : motDePasse.getText().toString();
        if (id.isEmpty() || mdp.isEmpty()) {
            afficher(getString(R.string.login_champs));
            return;
        }
        erreur.setVisibility(View.GONE);
        // Disabling the button during the request prevents parallel logins, and afficher enables
        // it again on failure.
        bouton.setEnabled(false);
        bouton.setText(R.string.login_en_cours);

        // Api.appel blocks, so it runs off the main thread, and every view change goes back
        // through runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject corps = new JSONObject()
                        .put("username", id)
                        .put("password", mdp)
                        // Nom d'appareil transmis au serveur
                        .put("appareil", "Android " + Build.MODEL);
                JSONObject rep = Api.appel("POST", "auth/login", corps, null);
                // getString throws when access_token or user is missing, which lands in the
                // generic catch and shows the network message. A missing name only yields an empty
                // string.
                Session.enregistrer(this, rep.getString("access_token"),
                        rep.getJSONObject("user").optString("name"));
                App.synchroniserMaintenant(this);
                runOnUiThread(() -> { setResult(RESULT_OK); finish(); });
            } catch (Api.Erreur e) {
                // Code 0 means no usable reply, so the localized network text is shown; otherwise
                // the server's message or "Erreur <code>" is shown.
                String msg = e.code == 0 ? getString(R.string.erreur_reseau) : e.getMessage();
                runOnUiThread(() -> afficher(msg));
            } catch (Exception e) {
                runOnUiThread(() -> afficher(getString(R.string.erreur_reseau)));
            }
        }).start();
    }

    /**
     * Restores the idle button label and state, then reveals the error text.
     */
    private void afficher(String message) {
        bouton.setEnabled(true);
        bouton.setText(R.string.login_bouton);
        erreur.setText(message);
        erreur.setVisibility(View.VISIBLE);
    }
}
