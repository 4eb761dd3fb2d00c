/*
 * Checks the creature ledger behind natural spawning and production: a structure encounter (such
 * as a mimic) can be claimed only once, and a coral cell only again after its recovery time.
 */
package dev.braritec.rpg.creature;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreatureLedgerTest {
    @Test
    void encountersClaimOnceAndCoralRecovers() {
        CreatureLedger ledger = new CreatureLedger();
        assertTrue(ledger.claimEncounter("mimic@1650,3650"));
        assertFalse(ledger.claimEncounter("mimic@1650,3650"));
        assertFalse(ledger.availableEncounter(null));
        assertTrue(ledger.claimCoral("1,2,3", 1_000));
        assertFalse(ledger.claimCoral("1,2,3", 6_999));
        assertTrue(ledger.claimCoral("1,2,3", 7_000));
        assertFalse(ledger.claimCoral("4,5,6", -1));
    }
}
