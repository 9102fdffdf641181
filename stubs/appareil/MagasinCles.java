/*
 * Stand-in for the device key store: a JCA provider named "AndroidKeyStore" with the KeyStore and
 * the AES KeyGenerator that Session calls, keeping keys in memory for the life of the process.
 * Robolectric has no such provider; the host (tests, start command) installs this one, the app
 * never does.
 */
package appareil;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class MagasinCles extends Provider {
    /**
     * Keys live only in this static map, so they are lost when the process ends, unlike the device
     * key store, whose keys survive restarts of the app.
     */
    private static final Map<String, SecretKey> CLES = new ConcurrentHashMap<>();

    public MagasinCles() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Magasin.class.getName());
        put("KeyGenerator.AES", Generateur.class.getName());
    }

    /** Installs the provider once per JVM. */
    public static void installer() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new MagasinCles());
    }

    public static final class Magasin extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] motDePasse) { return CLES.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey cle = CLES.get(alias);
            return cle == null ? null : new KeyStore.SecretKeyEntry(cle);
        }
        @Override public boolean engineContainsAlias(String alias) { return CLES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { CLES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLES.keySet()); }
        @Override public int engineSize() { return CLES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key cle, char[] m, Certificate[] c) {
            CLES.put(alias, (SecretKey) cle);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] cle, Certificate[] c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineLoad(InputStream flux, char[] motDePasse) {}
        @Override public void engineStore(OutputStream flux, char[] motDePasse) {}
    }

    public static final class Generateur extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom aleatoire) {
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(SecureRandom aleatoire) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int taille, SecureRandom aleatoire) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        /**
         * Only the key size and alias are read from the spec. Its purposes, block modes, padding
         * and user-authentication rules are not enforced. The result is an ordinary software key
         * whose bytes can be read, unlike a device key store key, whose material stays inside the
         * store.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey cle = aes.generateKey();
                CLES.put(spec.getKeystoreAlias(), cle);
                return cle;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
