/*
 * Stand-in for the Suds platform API that the background sender talks to: a small server on
 * loopback with POST /v1/sms/claim and POST /v1/sms/report. It checks the device token, rebuilds
 * the canonical string itself and verifies the Ed25519 signature with the device's public key,
 * refuses a time more than five minutes off its own clock with signature_stale and its serverTime,
 * hands out the texts queued on it, a batch at a time, and records each result reported. It can
 * revoke the device, drop it as the carwash's sender, have its report endpoint down, or run a step
 * while it answers a claim.
 */
package ke.co.suds.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Platform implements AutoCloseable {
  /** How far a signed time may be from this server's clock. */
  static final long WINDOW_MS = 5 * 60_000;

  private final HttpServer server;
  private final String deviceId;
  private final String deviceToken;
  private final EdDSAPublicKey key;

  /** Texts waiting to be claimed. */
  public final Queue<JSONObject> queue = new ConcurrentLinkedQueue<>();
  /** The bodies of the claims accepted, and every result reported, oldest first. */
  public final List<JSONObject> claims = new CopyOnWriteArrayList<>();
  public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
  /** The most texts one claim hands out. */
  public volatile int batch = 10;
  /** How many requests were refused as stale. */
  public volatile int stale;
  /** How far this server's clock is ahead of the machine's. */
  public volatile long clockAheadMs;
  public volatile boolean revoked;
  public volatile boolean sender = true;
  public volatile boolean reportsDown;
  /** Run while a claim is answered, as if something happened on the phone meanwhile. */
  public volatile Runnable duringClaim;

  public Platform(String deviceId, String deviceToken, byte[] publicKey) throws IOException {
    this.deviceId = deviceId;
    this.deviceToken = deviceToken;
    EdDSAParameterSpec ed25519 = EdDSANamedCurveTable.getByName("Ed25519");
    this.key = new EdDSAPublicKey(new EdDSAPublicKeySpec(publicKey, ed25519));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/v1/sms/", this::handle);
    server.start();
  }

  /** The base address the sender is pointed at. */
  public String api() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void queue(String id, String to, String body) throws Exception {
    queue.add(new JSONObject().put("id", id).put("to", to).put("body", body));
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String path = exchange.getRequestURI().getPath();
    long now = System.currentTimeMillis() + clockAheadMs;
    int code = 200;
    JSONObject answer = new JSONObject();
    try {
      String time = exchange.getRequestHeaders().getFirst("x-suds-time");
      if (!deviceToken.equals(exchange.getRequestHeaders().getFirst("x-device-token"))) {
        code = 401;
        answer.put("error", "unauthorized");
      } else if (revoked) {
        code = 403;
        answer.put("error", "device_revoked");
      } else if (!verified(exchange, path, time, body)) {
        code = 401;
        answer.put("error", "signature_invalid");
      } else if (Math.abs(now - Long.parseLong(time)) > WINDOW_MS) {
        stale++;
        code = 403;
        answer.put("error", "signature_stale").put("serverTime", now);
      } else if (path.equals("/v1/sms/claim")) {
        claims.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        if (duringClaim != null) duringClaim.run();
        JSONArray texts = new JSONArray();
        while (sender && texts.length() < batch && !queue.isEmpty()) texts.put(queue.poll());
        answer.put("sender", sender).put("texts", texts);
      } else if (path.equals("/v1/sms/report") && !reportsDown) {
        JSONArray results = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("results");
        for (int i = 0; i < results.length(); i++) reports.add(results.getJSONObject(i));
        answer.put("ok", true);
      } else {
        code = reportsDown ? 503 : 404;
      }
    } catch (Exception e) {
      code = 400;
    }
    byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Date",
        DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC)));
    exchange.sendResponseHeaders(code, out.length);
    exchange.getResponseBody().write(out);
    exchange.close();
  }

  /** Rebuilds the canonical string from the request and checks its signature. */
  private boolean verified(HttpExchange exchange, String path, String time, byte[] body) throws Exception {
    Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
    String canonical = String.join("\n", "suds-sig/1", exchange.getRequestMethod().toUpperCase(), path,
        deviceId, time, exchange.getRequestHeaders().getFirst("x-suds-nonce"),
        base64url.encodeToString(MessageDigest.getInstance("SHA-256").digest(body)));
    EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance(key.getParams().getHashAlgorithm()));
    engine.initVerify(key);
    engine.update(canonical.getBytes(StandardCharsets.UTF_8));
    return engine.verify(Base64.getUrlDecoder().decode(exchange.getRequestHeaders().getFirst("x-suds-signature")));
  }
}
