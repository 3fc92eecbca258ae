/*
 * Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" whose KeyStore holds keys in memory and whose AES KeyGenerator takes a
 * KeyGenParameterSpec and keeps the key it makes under the spec's alias. Tests install it with
 * AndroidKeyStore.install().
 */
package ke.co.suds.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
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

public class AndroidKeyStore extends Provider {
  /** The keys, by alias, as the device keeps them across the app's runs. */
  static final Map<String, Key> keys = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Puts a fresh, empty keystore in place. */
  public static void install() {
    keys.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStore());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      keys.put(alias, key);
    }
    // The keystore holds secret keys only: no certificates, no import of encoded keys, no export.
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("the keystore needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("the keystore needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
        // Only the spec's key size and alias are used here. The Android keystore also enforces the
        // spec's purposes, block modes, paddings and user-authentication rules, and its keys give
        // null from getEncoded, whereas this SunJCE key exposes its bytes.
        aes.init(spec.getKeySize());
        SecretKey key = aes.generateKey();
        keys.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
