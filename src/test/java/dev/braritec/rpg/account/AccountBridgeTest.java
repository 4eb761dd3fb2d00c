/*
 * Checks the signed calls to the local account service: a configured bridge POSTs to
 * /private/<op> with an HMAC-SHA256 signature over time, nonce, method, path and body hash;
 * an unconfigured or unreachable service answers with a status, and unknown operations are refused.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class AccountBridgeTest {
    /**
     * The same key text is written to the key file the bridge reads and is used by the handler to
     * recompute the HMAC, so both sides sign with identical bytes.
     */
    private static final String KEY = "ab".repeat(32);

    /**
     * Every default is kept except the third flag, set false, the service URL, which points at the
     * loopback port, and the key file path.
     */
    private static AccountConfig config(int port, String keyFile) {
        var d = AccountConfig.DEFAULT;
        return new AccountConfig(d.enabled(), d.requireCharacter(), false, d.render(), "http://127.0.0.1:" + port, keyFile,
                d.verificationTicks(), d.sessionSeconds(), d.mirrorCost(), d.invite(), d.graceSeconds());
    }

    @Test
    void signedPostReachesTheServiceAndFailuresBecomeStatuses() throws Exception {
        var keyFile = Files.createTempFile("forest-key", ".txt");
        Files.writeString(keyFile, KEY);
        AtomicReference<String> expected = new AtomicReference<>(), signature = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back once the service has
        // started.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/private/status", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            var headers = exchange.getRequestHeaders();
            try {
                // The handler rebuilds the signed text from time, nonce, method, path and the hex
                // SHA-256 of the body, joined by newlines, so the bridge has to sign exactly these
                // fields in this order.
                String value = String.join("\n", headers.getFirst("X-Forest-Time"), headers.getFirst("X-Forest-Nonce"), "POST", "/private/status",
                        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)));
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                // Expected and received signatures are both stored before the response is sent, so
                // once the bridge's future has resolved at the first assertion both values are
                // present for the comparison.
                expected.set(HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8))));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            signature.set(headers.getFirst("X-Forest-Signature"));
            byte[] reply = "{\"status\":\"LINKED\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        service.start();
        int port = service.getAddress().getPort();
        try (var bridge = new AccountBridge(config(port, keyFile.toString()))) {
            JsonObject body = new JsonObject();
            body.addProperty("forest", "x");
            assertEquals("LINKED", bridge.call("status", body).get(10, TimeUnit.SECONDS).get("status").getAsString());
            assertEquals(expected.get(), signature.get());
            // An operation outside the allowed ones throws IllegalArgumentException straight from
            // call instead of failing through the future.
            assertThrows(IllegalArgumentException.class, () -> bridge.call("delete", body));
            // With the service stopped, the next call cannot connect, and the bridge answers with
            // a TEMPORARILY_UNAVAILABLE status rather than an exception.
            service.stop(0);
            assertEquals("TEMPORARILY_UNAVAILABLE", bridge.call("status", body).get(15, TimeUnit.SECONDS).get("status").getAsString());
        } finally {
            // The service is stopped here as well, so it does not keep running when an assertion
            // fails before the stop above.
            service.stop(0);
        }
        Files.deleteIfExists(keyFile);
        // An empty key path gives NOT_CONFIGURED, and since the port belongs to the stopped
        // service, that answer cannot come from a reply.
        try (var unconfigured = new AccountBridge(config(port, ""))) {
            assertEquals("NOT_CONFIGURED", unconfigured.call("status", new JsonObject()).get().get("status").getAsString());
        }
    }
}
