/*
 * Checks the competitive/laboratory realm check the journal runs at start: the competitive test
 * world passes, while a laboratory realm on a world not named forest-laboratory, an unknown realm
 * name, or a competitive start on a world carrying the laboratory marker are refused.
 */
package dev.braritec.rpg.settlement.exchange;

import dev.braritec.rpg.TestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EconomyRealmTest {
    @Test
    void onlyMatchingWorldAndRealmPass() throws Exception {
        MinecraftServer server = TestServer.host().server();
        Path marker = server.getWorldPath(LevelResource.ROOT).resolve("economy/laboratory.txt");
        assertDoesNotThrow(() -> EconomyRealm.check(server));
        try {
            System.setProperty("forest.economy.realm", "laboratory");
            assertThrows(IOException.class, () -> EconomyRealm.check(server));
            System.setProperty("forest.economy.realm", "otro");
            assertThrows(IOException.class, () -> EconomyRealm.check(server));
            System.clearProperty("forest.economy.realm");
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "FOREST_LABORATORY_NO_COMPETITIVE_EXPORT\n");
            assertThrows(IOException.class, () -> EconomyRealm.check(server));
        } finally {
            System.clearProperty("forest.economy.realm");
            Files.deleteIfExists(marker);
        }
        assertDoesNotThrow(() -> EconomyRealm.check(server));
    }
}
