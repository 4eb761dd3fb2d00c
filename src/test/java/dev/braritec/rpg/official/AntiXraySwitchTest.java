/*
 * Checks the anti-xray switch file read at server start: a missing file is written enabled, a
 * valid file can turn the hiding off, and a file with unknown keys or a wrong schema keeps the
 * protective default (enabled) and is marked invalid.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.TestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AntiXraySwitchTest {
    @Test
    void switchFileTurnsHidingOffOnlyWhenValid() throws Exception {
        MinecraftServer server = TestServer.host().server();
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("forest-anti-xray.json");
        String saved = Files.exists(file) ? Files.readString(file) : null;
        try {
            Files.deleteIfExists(file);
            AntiXrayConfig.start(server);
            assertEquals(new AntiXrayConfig.State(true, true), AntiXrayConfig.state(server));
            assertTrue(Files.readString(file).contains("\"enabled\":true"));
            Files.writeString(file, "{\"schema\":1,\"enabled\":false}");
            AntiXrayConfig.start(server);
            assertEquals(new AntiXrayConfig.State(false, true), AntiXrayConfig.state(server));
            Files.writeString(file, "{\"schema\":1,\"enabled\":false,\"extra\":1}");
            AntiXrayConfig.start(server);
            assertEquals(new AntiXrayConfig.State(true, false), AntiXrayConfig.state(server));
            Files.writeString(file, "{\"schema\":1.5,\"enabled\":false}");
            AntiXrayConfig.start(server);
            assertEquals(new AntiXrayConfig.State(true, false), AntiXrayConfig.state(server));
        } finally {
            if (saved == null) Files.deleteIfExists(file);
            else Files.writeString(file, saved);
            AntiXrayConfig.start(server);
        }
    }
}
