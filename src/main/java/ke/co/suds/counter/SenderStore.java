/*
 * Keeps, in one private preferences file, everything a background SMS sender needs: endpoint,
 * device id, carwash, a push token and a JSON queue of unreported sends. The device token and
 * private key go through seal before storage and open on the way back, both using one AES-GCM key
 * kept under a fixed alias in the Android Keystore and created on first use. load yields null
 * whenever sending is off, a field is missing, or decryption fails, so callers treat all three
 * alike.
 */
package ke.co.suds.counter;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * What the app needs to send SMS with no page open. The device token and
 * private key are kept encrypted with an AES key held in the Android
 * Keystore.
 */
final class SenderStore {

    private static final String PREFS = "suds_sms_sender";
    private static final String KEY_ALIAS = "suds_sms_sender";

    final String api;
    final String deviceId;
    final String deviceToken;
    /**
     * Raw key bytes, decoded from the stored base64url string by DeviceSigner.fromBase64url.
     */
    final byte[] privateKey;
    final String carwash;

    private SenderStore(String api, String deviceId, String deviceToken, byte[] privateKey, String carwash) {
        this.api = api;
        this.deviceId = deviceId;
        this.deviceToken = deviceToken;
        this.privateKey = privateKey;
        this.carwash = carwash;
    }

    /**
     * Both seal calls run before apply, so if either throws, no fields are written and "on" stays
     * as it was.
     */
    static void save(Context c, String api, String deviceId, String deviceToken, String privateKeyB64url, String carwash)
        throws Exception {
        prefs(c).edit()
            .putString("api", api)
            .putString("deviceId", deviceId)
            .putString("deviceToken", seal(deviceToken))
            .putString("privateKey", seal(privateKeyB64url))
            .putString("carwash", carwash)
            .putBoolean("on", true)
            .apply();
    }

    static SenderStore load(Context c) {
        SharedPreferences p = prefs(c);
        // Checked first, so a switched-off sender never touches the Keystore.
        if (!p.getBoolean("on", false)) return null;

        try {
            String deviceToken = open(p.getString("deviceToken", null));
            String privateKey = open(p.getString("privateKey", null));
            String api = p.getString("api", null);
            String deviceId = p.getString("deviceId", null);

            // The carwash field alone may be missing; it falls back to an empty string.
            if (deviceToken == null || privateKey == null || api == null || deviceId == null) {
                return null;
            }

            return new SenderStore(api, deviceId, deviceToken, DeviceSigner.fromBase64url(privateKey), p.getString("carwash", ""));
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isOn(Context c) {
        return prefs(c).getBoolean("on", false);
    }

    /** This phone's device id, only while sending is actually turned on. */
    static String deviceIdOn(Context c) {
        return isOn(c) ? prefs(c).getString("deviceId", null) : null;
    }

    static void clear(Context c) {
        // Wipes every key in this file, including pushToken and unreported, but leaves the
        // Keystore key in place.
        prefs(c).edit().clear().apply();
    }

    /** The push token this install last kept. */
    static String pushToken(Context c) {
        return prefs(c).getString("pushToken", null);
    }

    static void setPushToken(Context c, String token) {
        prefs(c).edit().putString("pushToken", token).apply();
    }

    /** Sends not yet reported, as a JSON array. */
    static String unreported(Context c) {
        return prefs(c).getString("unreported", "[]");
    }

    static void setUnreported(Context c, String json) {
        prefs(c).edit().putString("unreported", json).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Reuses the existing key so earlier sealed values still open; a new key would make them
        // unreadable.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }

        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return gen.generateKey();
    }

    /** Encrypts as base64 of: iv length byte, iv, ciphertext. */
    private static String seal(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        // The cipher picks a fresh random IV for each seal, so sealing the same text twice gives
        // different output.
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // For a 12-byte IV and 10 bytes of UTF-8 text, the ciphertext carries a 16-byte tag,
        // giving 1 + 12 + 26 = 39 bytes before base64.
        ByteBuffer b = ByteBuffer.allocate(1 + iv.length + ct.length);
        b.put((byte) iv.length).put(iv).put(ct);
        return Base64.encodeToString(b.array(), Base64.NO_WRAP);
    }

    private static String open(String sealedB64) throws Exception {
        if (sealedB64 == null) return null;
        ByteBuffer b = ByteBuffer.wrap(Base64.decode(sealedB64, Base64.NO_WRAP));
        // The first byte is read back as the IV length, reversing the layout written by seal.
        byte[] iv = new byte[b.get()];
        b.get(iv);
        byte[] ct = new byte[b.remaining()];
        b.get(ct);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the tag seal produced; any altered byte makes doFinal
        // throw rather than return wrong text.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), StandardCharsets.UTF_8);
    }
}
