/*
 * Pure decision function: given facts collected elsewhere, it returns JAVA for unauthenticated
 * players, and for authenticated ones accepts only an exact, ordered match against a validated
 * comma-separated approved hash list.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.resourcepack.BedrockPackAdmission.Route;

import java.util.HashSet;
import java.util.List;

/** Fail-closed exact stack, Geyser forcing and live-event constraints. */
public final class BedrockPackPolicy {
    private BedrockPackPolicy() {}

    public static Route decide(boolean authenticated, boolean operatorOptIn,
                               boolean sameLiveConnectionAndEvent, boolean forcedByGeyser,
                               String approvedSha256List, List<String> actualSha256List) {
        if (!authenticated) return Route.JAVA;
        if (!operatorOptIn || !sameLiveConnectionAndEvent || !forcedByGeyser
                || approvedSha256List == null || approvedSha256List.isBlank()
                || actualSha256List == null) {
            return Route.REJECT_BEDROCK;
        }
        // A limit of -1 keeps trailing empty entries, so "h1," gives ["h1",""], and the empty
        // entry then fails the pattern below.
        List<String> expected = List.of(approvedSha256List.split(",", -1));
        // At most 16 distinct lowercase 64-hex hashes are allowed, and the count must equal the
        // actual stack size.
        if (expected.size() > 16 || expected.stream().anyMatch(hash -> !hash.matches("[a-f0-9]{64}"))
                || new HashSet<>(expected).size() != expected.size()
                || actualSha256List.size() != expected.size()) {
            return Route.REJECT_BEDROCK;
        }
        // List equality is order-sensitive, so approved "h1,h2" against actual [h2,h1] is
        // rejected.
        return expected.equals(actualSha256List) ? Route.VERIFIED_BEDROCK
                : Route.REJECT_BEDROCK;
    }
}
