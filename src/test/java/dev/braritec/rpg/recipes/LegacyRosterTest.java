/*
 * Checks the legacy roster read at server start: every playerdata file named after a UUID with
 * ".dat" counts as a known player, other files are ignored, and a missing folder gives an empty
 * roster.
 */
package dev.braritec.rpg.recipes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LegacyRosterTest {
    @Test
    void onlyUuidNamedDatFilesAreLegacyPlayers() throws Exception {
        Path folder = Files.createTempDirectory("playerdata-1200");
        UUID known = UUID.randomUUID();
        Files.writeString(folder.resolve(known + ".dat"), "");
        Files.writeString(folder.resolve(UUID.randomUUID() + ".dat_old"), "");
        Files.writeString(folder.resolve("foo.dat"), "");
        assertEquals(List.of(known), NewPlayerRecipeService.readLegacyPlayers(folder));
        assertEquals(List.of(), NewPlayerRecipeService.readLegacyPlayers(folder.resolve("missing")));
    }
}
