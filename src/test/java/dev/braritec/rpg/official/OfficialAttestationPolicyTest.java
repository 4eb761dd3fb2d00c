/*
 * Checks the strict-mode attestation rules: a matching Fabric or Forge client is accepted, and each
 * mismatch (protocol, nonce, build, mod inventory, resource packs) is rejected by name; an unknown
 * loader is refused when the attestation is built.
 */
package dev.braritec.rpg.official;

import org.junit.jupiter.api.Test;

import static dev.braritec.rpg.official.OfficialAttestationPolicy.Decision.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OfficialAttestationPolicyTest {
    /**
     * Each constant is 64 characters, the length of a hex SHA-256 digest, and each differs from
     * the others so that a value checked against the wrong slot shows up as a mismatch.
     */
    private static final String BUILD = "a".repeat(64), FABRIC = "b".repeat(64), FORGE = "c".repeat(64), PACKS = "d".repeat(64);
    /**
     * The expected build, Fabric mod, Forge mod and resource pack digests are the constants above.
     * Each test case swaps one of them in the attestation to trigger one rejection.
     */
    private static final OfficialSecurityConfig CONFIG = new OfficialSecurityConfig(false, "main", BUILD, "e".repeat(64),
            FABRIC, FORGE, PACKS, null, null, null, "", 25565, 19132, false, 100, false);

    /**
     * The server-side nonce is fixed at "n1", and the attestation's other fields are held constant
     * so each case varies only what it names.
     */
    private static OfficialAttestationPolicy.Decision check(String protocol, String nonce, String loader, String build, String mods, String packs) {
        return OfficialAttestationPolicy.evaluate(CONFIG, "n1", new OfficialAttestation(protocol, nonce, loader, "1", build, mods, packs, ""));
    }

    @Test
    void matchingClientsAreAcceptedPerLoader() {
        assertEquals(ACCEPT, check("braritec-official-v4", "n1", "fabric", BUILD, FABRIC, PACKS));
        // " Forge " is accepted, so the loader name is trimmed and matched regardless of case
        // before the Forge mod digest is chosen.
        assertEquals(ACCEPT, check("braritec-official-v4", "n1", " Forge ", BUILD, FORGE, PACKS));
    }

    @Test
    void eachMismatchIsRejectedInOrder() {
        // The nonce "x" is wrong too, but the protocol check comes first, so the decision is
        // REJECT_PROTOCOL.
        assertEquals(REJECT_PROTOCOL, check("braritec-official-v3", "x", "fabric", BUILD, FABRIC, PACKS));
        assertEquals(REJECT_NONCE, check("braritec-official-v4", "n2", "fabric", BUILD, FABRIC, PACKS));
        // An unknown loader ends in an exception rather than a decision.
        assertThrows(IllegalArgumentException.class, () -> check("braritec-official-v4", "n1", "quilt", BUILD, FABRIC, PACKS));
        assertEquals(REJECT_BUILD, check("braritec-official-v4", "n1", "fabric", FABRIC, FABRIC, PACKS));
        // With the Forge loader, the Fabric mod digest does not match, so the mod list is compared
        // against the digest for the declared loader.
        assertEquals(REJECT_MOD_INVENTORY, check("braritec-official-v4", "n1", "forge", BUILD, FABRIC, PACKS));
        assertEquals(REJECT_RESOURCE_PACK_INVENTORY, check("braritec-official-v4", "n1", "fabric", BUILD, FABRIC, FORGE));
    }
}
