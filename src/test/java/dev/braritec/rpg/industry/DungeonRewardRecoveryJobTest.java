/*
 * Checks the recovery lock DungeonRewardAccountMixin sets when a player's save is read (Entity.load, which
 * runs ServerPlayer.readAdditionalSaveData): a player with a leftover pending reward file is held in
 * recovery and locked, a player without one is not.
 */
package dev.braritec.rpg.industry;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DungeonRewardRecoveryJobTest {

    /** A player joining with an empty save, as the server reads it. */
    private static ServerPlayer joined(UUID id, String name) {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name), ClientInformation.createDefault());
        player.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), new CompoundTag()));
        return player;
    }

    @Test
    void pendingRewardFileHoldsPlayerInRecovery() throws Exception {
        UUID id = UUID.randomUUID();
        Path file = TestServer.host().server().getWorldPath(LevelResource.ROOT).resolve("dungeon-rewards/pending/" + id + ".nbt");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[0]);
        try {
            ServerPlayer pending = joined(id, "Pendiente2400");
            assertTrue(DungeonRewardJournal.recovering(pending));
            assertTrue(DungeonRewardJournal.locked(pending));
            ServerPlayer clean = joined(UUID.randomUUID(), "Limpio2400");
            assertFalse(DungeonRewardJournal.recovering(clean));
            assertFalse(DungeonRewardJournal.locked(clean));
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
