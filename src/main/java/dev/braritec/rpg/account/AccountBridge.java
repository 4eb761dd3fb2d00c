/*
 * Client for a local account service. call checks the operation name and payload size, then hands
 * the work to a small bounded pool that signs the body, POSTs it over HTTP and parses the JSON
 * reply. Every runtime failure resolves to a JSON object holding only a status field. Unknown
 * operations and oversize payloads instead throw on the caller's thread. The HMAC key is read once
 * at construction, and without a valid key every call returns NOT_CONFIGURED.
 */
package dev.braritec.rpg.account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AccountBridge implements AutoCloseable {
    /**
     * Two daemon threads share a queue of 32. Once both threads are busy and 32 requests are
     * waiting, AbortPolicy rejects the next request, and call turns the rejection into
     * TEMPORARILY_UNAVAILABLE.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), r -> {
                var t = new Thread(r, "Forest-account-bridge");
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Redirects are never followed, so a reply only ever comes from the configured service URL.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    private final AccountConfig config;
    private final String key;

    public AccountBridge(AccountConfig config) {
        this.config = config;
        String secret = "";
        // A missing file, a file over 256 bytes or any read error leaves the secret empty, which
        // makes the bridge unconfigured rather than failing construction.
        try {
            if (!config.keyFile().isBlank()) {
                Path p = Path.of(config.keyFile());
                if (Files.size(p) <= 256)
                    secret = Files.readString(p).trim();
            }
        } catch (Exception ignored) {
        }
        // Only 64 to 128 hexadecimal characters count as a key. Anything else, including a file
        // that is empty after trimming, gives an empty key.
        key = secret.matches("[a-fA-F0-9]{64,128}") ? secret : "";
    }

    public boolean configured() {
        return !key.isEmpty();
    }

    public CompletableFuture<JsonObject> call(String operation, JsonObject data) {
        if (!configured())
            return CompletableFuture.completedFuture(status("NOT_CONFIGURED"));
        if (!Set.of("create", "poll", "confirm", "status", "recovery", "roles", "receipts", "ack", "union", "metric")
                .contains(operation))
            throw new IllegalArgumentException("Unknown bridge operation");
        // The payload is serialized on the caller's thread, so later changes to data cannot alter
        // what the worker sends. The size check counts characters, capped at 8192.
        String copied = data.toString();
        if (copied.length() > 8192)
            throw new IllegalArgumentException("Bridge payload size");
        try {
            return CompletableFuture.supplyAsync(() -> request(operation, copied), workers);
        } catch (RejectedExecutionException full) {
            return CompletableFuture.completedFuture(status("TEMPORARILY_UNAVAILABLE"));
        }
    }

    private JsonObject request(String operation, String body) {
        try {
            String path = "/private/" + operation;
            String stamp = Long.toString(Instant.now().getEpochSecond());
            String nonce = UUID.randomUUID().toString();
            // The same byte array is hashed and sent. This way the body hash in the signed string
            // always matches the bytes on the wire.
            byte[] raw = body.getBytes(StandardCharsets.UTF_8);
            String fingerprint = HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(raw));
            // Signed string: timestamp, nonce, method, path and body hash, one per line
            String value = String.join("\n", stamp, nonce, "POST", path, fingerprint);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = HexFormat.of()
                    .formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
            // Time, nonce and signature travel as headers beside the body, which gives the
            // receiver every input to the signed string except the key.
            HttpRequest req = HttpRequest.newBuilder(URI.create(config.serviceUrl() + path))
                    .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
                    .header("X-Forest-Time", stamp).header("X-Forest-Nonce", nonce)
                    .header("X-Forest-Signature", signature)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(raw)).build();
            HttpResponse<InputStream> response = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream stream = response.body()) {
                // Reading one byte past the 65536-byte limit detects an oversize reply without
                // buffering an unbounded body. A reply of exactly 65536 bytes is still accepted.
                byte[] bytes = stream.readNBytes(65537);
                if (bytes.length > 65536)
                    return status("INVALID_RESPONSE");
                // A reply that is not a JSON object throws and lands in the catch, becoming
                // TEMPORARILY_UNAVAILABLE.
                return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception ignored) {
            return status("TEMPORARILY_UNAVAILABLE");
        }
    }

    public static JsonObject status(String status) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        return json;
    }

    @Override
    public void close() {
        // The pool stops taking work, then waits up to 12 seconds for in-flight requests, each
        // limited to a 10-second timeout, before interrupting them. The HTTP client is closed only
        // after that wait.
        workers.shutdown();
        try {
            if (!workers.awaitTermination(12, TimeUnit.SECONDS))
                workers.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            workers.shutdownNow();
        }
        client.close();
    }
}
