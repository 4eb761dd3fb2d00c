/*
 * Checks the creature adventure tuning file: a missing file is written with the defaults, an
 * edited file is read after the cache is cleared, and out-of-range or oversized files are refused.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.TestServer;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Works on the real tuning file under the server's config folder. It checks that a missing file is
 * written with the defaults, that the loaded value is cached until clear is called, and that an
 * out-of-range value or an oversized file is refused. The file's earlier contents are saved first
 * and restored at the end, with the cache cleared, so other tests see the config as it was.
 */
class CreatureAdventureConfigTest {
    @Test
    void defaultsAreWrittenEditsReadAndBadFilesRefused() throws Exception {
        MinecraftServer server = TestServer.host().server();
        Path path = server.getFile("config/forest-creature-adventures.json");
        // Keeps any existing file, or null when there is none, so the finally block can put things
        // back.
        String saved = Files.exists(path) ? Files.readString(path) : null;
        try {
            Files.deleteIfExists(path);
            CreatureAdventureConfig.clear(server);
            // With no file and an empty cache, get returns DEFAULT and writes it to disk, as the
            // next line reads.
            assertEquals(CreatureAdventureConfig.DEFAULT, CreatureAdventureConfig.get(server));
            assertTrue(Files.readString(path).contains("\"maxTargets\":3"));
            Files.writeString(path, Files.readString(path).replace("\"maxTargets\":3", "\"maxTargets\":2"));
            // The edit to 2 is not seen yet, because the value loaded before is still cached.
            assertEquals(3, CreatureAdventureConfig.get(server).maxTargets());
            CreatureAdventureConfig.clear(server);
            // After clear, the next get reads the file again and returns 2.
            assertEquals(2, CreatureAdventureConfig.get(server).maxTargets());
            Files.writeString(path, Files.readString(path).replace("\"maxTargets\":2", "\"maxTargets\":9"));
            CreatureAdventureConfig.clear(server);
            assertInstanceOf(IllegalArgumentException.class,
                    assertThrows(RuntimeException.class, () -> CreatureAdventureConfig.get(server)).getCause());
            // 16_385 spaces is one past 16_384; the test then expects a direct
            // IllegalArgumentException, with no clear beforehand.
            Files.writeString(path, " ".repeat(16_385));
            assertThrows(IllegalArgumentException.class, () -> CreatureAdventureConfig.get(server));
        } finally {
            // Puts back the saved file, or removes the file if none existed before.
            if (saved == null) Files.deleteIfExists(path);
            else Files.writeString(path, saved);
            CreatureAdventureConfig.clear(server);
        }
    }
}
