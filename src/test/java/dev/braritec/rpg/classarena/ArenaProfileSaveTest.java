/*
 * Checks a player save during a class arena match (PlayerDataStorage.save through
 * ClassArena.savedProfile): a duelist captured into the arena's escrow, as a match's start does, and
 * hurt in the match, is saved with the profile from before the match; the escrow then restores it.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;
import java.nio.file.Files;
import java.util.UUID;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class ArenaProfileSaveTest {
    @Test
    void aSaveDuringAMatchKeepsTheProfileFromBefore() throws Exception {
        var server = TestServer.host().server();
        ServerPlayer duelist = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Duelista1500"), ClientInformation.createDefault());
        duelist.setPos(1500.5, 70, 3500.5);
        var file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(duelist.getStringUUID() + ".dat");
        ArenaJournal journal = field("journal");
        journal.capture(duelist, UUID.randomUUID());
        try {
            duelist.setHealth(5);
            ((ArenaPlayerListAccess) server.getPlayerList()).forestArenaSave(duelist);
            assertEquals(20, NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getFloatOr("Health", 0), 1e-6);
        } finally {
            journal.restore(duelist, field("platform"));
            Files.deleteIfExists(file);
        }
        assertEquals(20, duelist.getHealth(), 1e-6);
    }

    /* The class arena's escrow journal and platform, which a match's start and end use. */
    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws ReflectiveOperationException {
        var field = ClassArena.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }
}
