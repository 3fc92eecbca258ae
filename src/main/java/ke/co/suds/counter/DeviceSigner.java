/*
 * Signs requests with Ed25519. The second sign overload draws a random 16-byte nonce, hashes the
 * body with SHA-256, builds the newline-joined canonical string and signs its UTF-8 bytes with a
 * key made from the seed. It returns the time, nonce and signature as text in a Headers holder.
 * The only shared state is the one SecureRandom.
 */
package ke.co.suds.counter;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;

/**
 * Ed25519 request signing.
 * The canonical string is built here only.
 */
final class DeviceSigner {
  private static final SecureRandom RANDOM = new SecureRandom();

  private DeviceSigner() {}

  /**
   * URL-safe alphabet with no padding or line breaks, so 16 nonce bytes become 22 characters.
   */
  static String base64url(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  static byte[] fromBase64url(String value) {
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  /**
   * "suds-sig/1", the upper-cased method, path, device id, time in ms, nonce
   * and body hash, one per line.
   */
  static String signingString(String method, String path, String deviceId, long timeMs, String nonce, String bodyHash) {
    // The method is upper-cased and every other field goes in verbatim, so changing the order, a
    // separator or the prefix changes every signature.
    return "suds-sig/1\n" + method.toUpperCase() + "\n" + path + "\n" + deviceId
        + "\n" + timeMs + "\n" + nonce + "\n" + bodyHash;
  }

  static byte[] sign(byte[] seed, byte[] message) throws Exception {
    EdDSAParameterSpec spec = EdDSANamedCurveTable.getByName("Ed25519");
    EdDSAPrivateKey key = new EdDSAPrivateKey(new EdDSAPrivateKeySpec(seed, spec));
    // The digest is the one the curve spec names, SHA-512 for Ed25519.
    EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance(spec.getHashAlgorithm()));
    engine.initSign(key);
    engine.update(message);
    return engine.sign();
  }

  static final class Headers {
    final String time;
    final String nonce;
    final String signature;

    Headers(String time, String nonce, String signature) {
      this.time = time;
      this.nonce = nonce;
      this.signature = signature;
    }
  }

  static Headers sign(byte[] seed, String method, String path, String deviceId, long timeMs, byte[] body) throws Exception {
    byte[] nonceBytes = new byte[16];
    RANDOM.nextBytes(nonceBytes);
    String nonce = base64url(nonceBytes);
    // The body must not be null; pass an empty array when there is none.
    String bodyHash = base64url(MessageDigest.getInstance("SHA-256").digest(body));
    String canonical = signingString(method, path, deviceId, timeMs, nonce, bodyHash);
    byte[] signature = sign(seed, canonical.getBytes(StandardCharsets.UTF_8));
    // The time goes out as the same decimal text that was signed.
    return new Headers(String.valueOf(timeMs), nonce, base64url(signature));
  }
}
