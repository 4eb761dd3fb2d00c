/*
 * Checks the per-server ailment settings (AilmentConfig.get/clear and its bounds): the first read
 * writes the defaults to serverconfig/forest-ailments.json, a file with a non-integer value pauses
 * new ailments (empty), and durations outside their bounds are rejected.
 */
package dev.braritec.rpg.industry.ailment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class AilmentConfigTest {
    @Test
    /* Defaults written and read; "1800.0" gives empty; the original file restores the defaults. */
    void fileReadAndValidated() throws Exception {
        MinecraftServer server = TestServer.host().server();
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-ailments.json");
        AilmentConfig.clear(server);
        assertEquals(Optional.of(AilmentConfig.DEFAULT), AilmentConfig.get(server));
        assertTrue(Files.exists(path));
        String original = Files.readString(path);
        try {
            Files.writeString(path, original.replace("1800", "1800.0"));
            AilmentConfig.clear(server);
            assertEquals(Optional.empty(), AilmentConfig.get(server));
        } finally {
            Files.writeString(path, original);
            AilmentConfig.clear(server);
        }
        assertEquals(Optional.of(AilmentConfig.DEFAULT), AilmentConfig.get(server));
    }

    @Test
    /* Sulfur below 200 ticks, respite above 12000 or care below 40 are rejected. */
    void durationBounds() {
        assertThrows(IllegalArgumentException.class, () -> new AilmentConfig(true, 199, 1_200, 2_400, 80));
        assertThrows(IllegalArgumentException.class, () -> new AilmentConfig(true, 1_800, 1_200, 12_001, 80));
        assertThrows(IllegalArgumentException.class, () -> new AilmentConfig(true, 1_800, 1_200, 2_400, 39));
    }
}
