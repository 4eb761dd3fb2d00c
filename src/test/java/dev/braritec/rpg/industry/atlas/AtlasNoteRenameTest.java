/*
 * Checks the atlas notebook's name editor from the server host's lines: a point added where the
 * player stands, selected and opened in the anvil editor (AtlasNoteMenu), takes the name typed in
 * the anvil's box (the rename packet) once saved from the result slot.
 */
package dev.braritec.rpg.industry.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class AtlasNoteRenameTest {
    @Test
    void aPointTakesTheNameTypedInTheAnvil() {
        IndustryAdmission.at(7630, 7530, () -> {
            var player = TestServer.host().player();
            for (String line : new String[] {"hold braritec_rpg:cartographers_atlas", "/atlas", "click 18", "click 9", "click 20", "rename Fuente", "click 2"})
                TestServer.run(line);
            assertEquals("Fuente", AtlasJournal.read(player.getMainHandItem()).points().getFirst().name());
        });
    }
}
