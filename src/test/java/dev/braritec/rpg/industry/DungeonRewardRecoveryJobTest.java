/*
 * Checks the recovery lock DungeonRewardAccountMixin sets when a player's save is read
 * (DungeonRewardJournal.joining): a player with a leftover pending reward file is held in recovery
 * and locked, a player without one is not.
 */
package dev.braritec.rpg.industry;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DungeonRewardRecoveryJobTest {

    private static ServerPlayer stranger(String name) {
        var server = TestServer.host().server();
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
    }

    @Test
    void pendingRewardFileHoldsPlayerInRecovery() throws Exception {
        ServerPlayer pending = stranger("Pendiente2400");
        ServerPlayer clean = stranger("Limpio2400");
        Path file = TestServer.host().server().getWorldPath(LevelResource.ROOT).resolve("dungeon-rewards/pending/" + pending.getStringUUID() + ".nbt");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[0]);
        try {
            DungeonRewardJournal.joining(pending);
            DungeonRewardJournal.joining(clean);
            assertTrue(DungeonRewardJournal.recovering(pending));
            assertTrue(DungeonRewardJournal.locked(pending));
            assertFalse(DungeonRewardJournal.recovering(clean));
            assertFalse(DungeonRewardJournal.locked(clean));
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
