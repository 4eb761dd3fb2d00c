/*
 * Checks Bedrock resource-pack admission: Java players pass, and an authenticated Bedrock player
 * is verified only with operator opt-in, forced packs and an exact ordered list of valid hashes.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.resourcepack.BedrockPackAdmission.Route;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * decide is called with four flags, the configured hash string and the offered hash list. With
 * everything false and null the player routes as JAVA. Only all four flags true plus a
 * comma-joined string equal to the list, in order, gives VERIFIED_BEDROCK.
 */
class BedrockPackPolicyTest {

    /**
     * Two distinct 64-character lowercase strings act as well-formed hashes.
     */
    private static final String A = "a".repeat(64);
    private static final String B = "b".repeat(64);

    @Test
    void onlyExactOrderedPackStacksAreVerified() {
        assertEquals(Route.JAVA, BedrockPackPolicy.decide(false, false, false, false, null, null));
        assertEquals(Route.VERIFIED_BEDROCK, BedrockPackPolicy.decide(true, true, true, true, A + "," + B, List.of(A, B)));
        // The same two hashes in reverse order are rejected.
        assertEquals(Route.REJECT_BEDROCK, BedrockPackPolicy.decide(true, true, true, true, A + "," + B, List.of(B, A)));
        assertEquals(Route.REJECT_BEDROCK, BedrockPackPolicy.decide(true, false, true, true, A, List.of(A)));
        assertEquals(Route.REJECT_BEDROCK, BedrockPackPolicy.decide(true, true, true, false, A, List.of(A)));
        // A trailing comma yields an empty entry, which is rejected.
        assertEquals(Route.REJECT_BEDROCK, BedrockPackPolicy.decide(true, true, true, true, A + ",", List.of(A, "")));
        // A repeated hash is rejected even when both sides match exactly.
        assertEquals(Route.REJECT_BEDROCK, BedrockPackPolicy.decide(true, true, true, true, A + "," + A, List.of(A, A)));
        // Uppercase hashes are rejected even though both sides agree.
        assertEquals(Route.REJECT_BEDROCK, BedrockPackPolicy.decide(true, true, true, true, A.toUpperCase(), List.of(A.toUpperCase())));
    }
}
