/*
 * Checks the embedded identity check that onInitialize runs: the shipped owner, alias and mod id pass it.
 */
package dev.braritec.rpg.provenance;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class ProjectProvenanceTest {
    @Test
    void shippedIdentityPassesTheCheck() {
        assertDoesNotThrow(ProjectProvenance::verifyEmbeddedIdentity);
    }
}
