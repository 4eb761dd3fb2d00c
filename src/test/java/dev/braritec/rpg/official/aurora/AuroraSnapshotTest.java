/*
 * Checks the Aurora hub/world access feed: a written feed reads back and admits only live
 * subscribers while fresh, a feed is never read as a ready file, and visuals of unlisted players
 * are refused.
 */
package dev.braritec.rpg.official.aurora;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuroraSnapshotTest {
    @Test
    void feedRoundTripsAndAdmitsOnlyLiveSubscribersWhileFresh() throws Exception {
        UUID live = UUID.randomUUID(), lapsed = UUID.randomUUID();
        Path feed = Files.createTempDirectory("aurora").resolve("aurora-access.json");
        new AuroraSnapshot(1_000, Map.of(live, 5_000L, lapsed, 1_000L), Map.of()).write(feed);
        AuroraSnapshot read = AuroraSnapshot.read(feed);
        assertTrue(read.allows(live, 1_030, 60));
        assertFalse(read.allows(lapsed, 1_030, 60));
        assertFalse(read.allows(live, 1_061, 60));
        assertFalse(read.fresh(1_030, 0));
        assertThrows(IOException.class, () -> AuroraSnapshot.readReady(feed));
    }

    @Test
    void visualsMustBelongToListedSubscribers() {
        UUID player = UUID.randomUUID();
        assertThrows(IllegalArgumentException.class, () -> new AuroraSnapshot(0, Map.of(),
                Map.of(player, AuroraVisual.original(player))));
    }
}
