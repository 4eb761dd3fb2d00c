/*
 * Checks the naval help documents (ShipSails.document, ShipDeckHelp.document) and the ocean
 * archive journal (OceanArchiveService.journal).
 */
package dev.braritec.rpg.industry.naval;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class NavalDocumentsTest {
    /* The sailing guide carries the sailing settings; the deck guide is its details text. */
    @Test
    void helpDocuments() {
        var p = TestServer.host().player();
        assertTrue(Printed.text(ShipSails.document(p)).contains("ship.braritec_rpg.sail_values[15, 240, 60]"));
        assertEquals("help.braritec_rpg.decks.details", Printed.text(ShipDeckHelp.document(p)));
    }

    /* A new archive points at a shipwreck first. */
    @Test
    void oceanArchiveJournal() {
        assertEquals("oceanarchive.braritec_rpg.title\noceanarchive.braritec_rpg.progress[0]\noceanarchive.braritec_rpg.next.wreck\n",
            Printed.text(OceanArchiveService.journal(TestServer.host().player())));
    }
}
