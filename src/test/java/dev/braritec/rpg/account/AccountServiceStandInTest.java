/*
 * Checks the mod's AccountBridge against the stand-in account service: signed calls get answers built
 * from what earlier calls stored (a link code, its claim, the link), billing answers unpaid, and a call
 * signed with another key is refused.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import standin.account.AccountService;

class AccountServiceStandInTest {
    /**
     * Keeps every default except the service URL, which points at the service's loopback port, and
     * the key path.
     */
    private static AccountBridge bridge(int port, Path key) {
        var d = AccountConfig.DEFAULT;
        return new AccountBridge(new AccountConfig(d.enabled(), d.requireCharacter(), d.requireDiscord(), d.render(),
                "http://127.0.0.1:" + port, key.toString(), d.verificationTicks(), d.sessionSeconds(), d.mirrorCost(),
                d.invite(), d.graceSeconds()));
    }

    private static JsonObject call(AccountBridge bridge, String operation, JsonObject body) throws Exception {
        return bridge.call(operation, body).get(15, TimeUnit.SECONDS);
    }

    @Test
    void signedCallsLinkThroughTheServiceAndAnotherKeyIsRefused() throws Exception {
        Path dir = Files.createTempDirectory("forest-service");
        Path key = Files.writeString(dir.resolve("account.key"), "ab".repeat(32) + "\n");
        // The second key differs from the first, so the forged bridge signs with a key the service
        // was not given.
        Path other = Files.writeString(dir.resolve("other.key"), "cd".repeat(32));
        // Port 0 lets the service take a free port, which port() reports to both bridges.
        var service = new AccountService(key, new InetSocketAddress("127.0.0.1", 0));
        try (var bridge = bridge(service.port(), key); var forged = bridge(service.port(), other)) {
            var body = new JsonObject();
            // One body is reused for every call, gaining id and then claim as each step hands them
            // back.
            body.addProperty("forest", UUID.randomUUID().toString());
            body.addProperty("subject", "java:" + UUID.randomUUID());
            body.addProperty("session", UUID.randomUUID().toString());
            assertEquals("UNLINKED", call(bridge, "status", body).get("status").getAsString());
            // Create answers PENDING with an id and a code, which the next steps use.
            var challenge = call(bridge, "create", body);
            assertEquals("PENDING", challenge.get("status").getAsString());
            body.addProperty("id", challenge.get("id").getAsString());
            assertEquals("PENDING", call(bridge, "poll", body).get("status").getAsString());
            // Claiming the code with a display name on the service side is what moves the next
            // poll past PENDING.
            assertTrue(service.claim(challenge.get("code").getAsString(), "Tester"));
            var proposal = call(bridge, "poll", body);
            assertEquals("Tester", proposal.get("display").getAsString());
            // The claim token from the poll goes into the body, and confirm turns it into the link
            // that status then reports.
            body.addProperty("claim", proposal.get("claim_token").getAsString());
            assertEquals("LINKED", call(bridge, "confirm", body).get("status").getAsString());
            assertEquals("LINKED", call(bridge, "status", body).get("status").getAsString());
            // Receipts come back as an empty array, since nothing has been paid for.
            assertEquals(0, call(bridge, "receipts", body).getAsJsonArray("receipts").size());
            // A call signed with the other key is answered with an UNAUTHORIZED status rather than
            // an exception.
            assertEquals("UNAUTHORIZED", call(forged, "status", body).get("status").getAsString());
        } finally {
            service.stop();
        }
    }
}
