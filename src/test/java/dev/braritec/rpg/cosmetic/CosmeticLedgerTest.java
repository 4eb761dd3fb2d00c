/*
 * Checks the cosmetic rights ledger: grants, shows and revokes are stored and audited only when they
 * change something, and malformed ids, unknown grants, too many rights and bad saves are refused.
 */
package dev.braritec.rpg.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import dev.braritec.rpg.TestServer;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class CosmeticLedgerTest {
    @Test
    void changesAreStoredAndAuditedOnlyWhenRightsChange() {
        // The ledger is the one attached to the shared test server, so other tests may already
        // have written audit entries. The count is captured here and compared relatively.
        CosmeticLedger ledger = CosmeticLedger.get(TestServer.host().server());
        UUID admin = UUID.randomUUID(), owner = UUID.randomUUID();
        int audited = ledger.audit().size();
        assertTrue(ledger.grant(admin, owner, "h7_cape", 10));
        // Granting the same id again returns false and, per the count check below, writes no audit
        // entry.
        assertFalse(ledger.grant(admin, owner, "h7_cape", 11));
        // Making the granted id visible returns true and adds it to the visible set.
        assertTrue(ledger.visibility(owner, "h7_cape", true, 12));
        assertEquals(Set.of("h7_cape"), ledger.rights(owner).visible());
        assertTrue(ledger.revoke(admin, owner, "h7_cape", 13));
        assertEquals(CosmeticRights.EMPTY, ledger.rights(owner));
        // The three expected entries are the first grant, the visibility change and the revoke.
        // The repeated grant adds none.
        assertEquals(audited + 3, ledger.audit().size());
        assertEquals("revoke", ledger.audit().getLast().action());
    }

    @Test
    void invalidRequestsAndSavesAreRefused() {
        // A fresh ledger is built directly rather than taken from the server, so the MAX_RIGHTS
        // fill below starts from zero rights.
        CosmeticLedger ledger = new CosmeticLedger();
        UUID owner = UUID.randomUUID();
        // Changing visibility of an id that was never granted throws IllegalStateException rather
        // than returning false.
        assertThrows(IllegalStateException.class, () -> ledger.visibility(owner, "h7_hat", true, 1));
        // The id Bad-Id, with uppercase letters and a hyphen, is rejected, and so is a negative
        // time on the next line.
        assertThrows(IllegalArgumentException.class, () -> ledger.grant(owner, owner, "Bad-Id", 1));
        assertThrows(IllegalArgumentException.class, () -> ledger.grant(owner, owner, "h7_hat", -1));
        // The owner is filled to exactly MAX_RIGHTS rights, so the next grant goes one past the
        // limit.
        for (int i = 0; i < CosmeticRights.MAX_RIGHTS; i++) ledger.grant(owner, owner, "h7_item" + i, 1);
        assertThrows(IllegalArgumentException.class, () -> ledger.grant(owner, owner, "h7_extra", 1));
        // Visible names b, which is not among the granted ids, and the codec reports an error
        // instead of loading it.
        var bad = JsonParser.parseString("{\"granted\":[\"a\"],\"visible\":[\"b\"]}");
        assertTrue(CosmeticLedger.RIGHTS_CODEC.parse(JsonOps.INSTANCE, bad).isError());
    }
}
