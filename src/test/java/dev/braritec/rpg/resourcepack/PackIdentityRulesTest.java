/*
 * Checks the pack identity and admission rules: downloaded server pack ids lose their serial, other
 * ids stay as they are, and a failing or empty Bedrock route becomes a rejection.
 */
package dev.braritec.rpg.resourcepack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class PackIdentityRulesTest {
    private static final String UUID_TEXT = "3f1c2b4a-0000-4000-8000-00000000abcd";

    @Test
    void downloadedIdsBecomeStableAndOthersStay() {
        assertEquals("server/" + UUID_TEXT, PackIdentityRules.stableId("server/0000000A/" + UUID_TEXT));
        assertEquals("server/" + UUID_TEXT, PackIdentityRules.stableId("server/" + UUID_TEXT.toUpperCase()));
        assertEquals("vanilla", PackIdentityRules.stableId("vanilla"));
        assertEquals("", PackIdentityRules.stableId(null));
    }

    @Test
    void bedrockRouteFailuresBecomeRejections() {
        try {
            BedrockPackAdmission.install(id -> null);
            assertEquals(BedrockPackAdmission.Route.REJECT_BEDROCK, BedrockPackAdmission.route(UUID.randomUUID()));
            BedrockPackAdmission.install(id -> { throw new IllegalStateException("down"); });
            assertEquals(BedrockPackAdmission.Route.REJECT_BEDROCK, BedrockPackAdmission.route(UUID.randomUUID()));
        } finally {
            BedrockPackAdmission.install(id -> BedrockPackAdmission.Route.JAVA);
        }
    }
}
