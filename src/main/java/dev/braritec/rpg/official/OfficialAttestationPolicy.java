/*
 * Checks a client's attestation against the server's security config and returns the first check
 * that fails as a Decision. evaluate runs its checks in a fixed order: protocol, nonce, loader,
 * build hash, the mod inventory hash for that loader, and the resource pack inventory hash. A
 * caller therefore sees only the earliest mismatch. A Decision is ACCEPT only when every check
 * passes.
 */
package dev.braritec.rpg.official;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class OfficialAttestationPolicy {
    public enum Decision {
        ACCEPT,
        REJECT_PROTOCOL,
        REJECT_NONCE,
        REJECT_LOADER,
        REJECT_BUILD,
        REJECT_MOD_INVENTORY,
        REJECT_RESOURCE_PACK_INVENTORY,
        REJECT_TRANSFER_TICKET
    }

    private OfficialAttestationPolicy() {
    }

    public static Decision evaluate(
        OfficialSecurityConfig config,
        String expectedNonce,
        OfficialAttestation attestation
    ) {
        if (!"braritec-official-v4".equals(attestation.protocol())) return Decision.REJECT_PROTOCOL;
        // A null expected nonce or a null client nonce always rejects, because equal never matches
        // null.
        if (!equal(expectedNonce, attestation.nonce())) return Decision.REJECT_NONCE;

        OfficialClientLoader loader;
        try {
            // An unknown or null loader name makes parse throw, and the loop turns that into
            // REJECT_LOADER instead of letting the exception escape.
            loader = OfficialClientLoader.parse(attestation.loader());
        } catch (IllegalArgumentException invalidLoader) {
            return Decision.REJECT_LOADER;
        }
        if (!equal(config.expectedBuildSha256(), attestation.buildSha256())) return Decision.REJECT_BUILD;
        // FABRIC selects the Fabric inventory hash, and any other parsed loader, which can only be
        // FORGE, selects the Forge one.
        String approvedInventory = loader == OfficialClientLoader.FABRIC
            ? config.expectedFabricClientModInventorySha256()
            : config.expectedForgeClientModInventorySha256();
        if (!equal(approvedInventory, attestation.modInventorySha256())) return Decision.REJECT_MOD_INVENTORY;
        if (!equal(
            config.expectedResourcePackInventorySha256(),
            attestation.resourcePackInventorySha256()
        )) return Decision.REJECT_RESOURCE_PACK_INVENTORY;
        return Decision.ACCEPT;
    }

    /**
     * Null on either side is never equal, so a missing config value rejects every attestation.
     * MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first byte that
     * differs.
     */
    private static boolean equal(String left, String right) {
        if (left == null || right == null) return false;
        return MessageDigest.isEqual(
            left.getBytes(StandardCharsets.UTF_8),
            right.getBytes(StandardCharsets.UTF_8)
        );
    }
}
