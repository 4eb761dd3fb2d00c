/*
 * Checks how profile escrows are recovered from disk: a valid escrow file is loaded and its
 * profile replaces the live one on save, rebasing rewrites it, and a renamed, wrong-schema or empty
 * escrow stops the load instead of being skipped; unknown modes are refused.
 */
package dev.braritec.rpg.classarena;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Writes escrow files as gzip-compressed NBT under seasons/escrow, the same file that rebase later
 * rewrites, and then constructs ArenaJournal against them, because construction is what loads the
 * directory. Each new journal rereads the whole directory, so the test changes or adds one file
 * between constructions to show which contents make the load throw. The finally block deletes both
 * files so later journals start from an empty escrow.
 */
class ArenaEscrowRecoveryTest {
    /**
     * Builds an escrow root with a schema number, the owning player, a random match id and the
     * saved profile under original; the later cases vary the schema and the original tag to make
     * the load fail.
     */
    private static void write(Path file, UUID player, int schema, CompoundTag original) throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("schema", schema);
        root.putString("player", player.toString());
        root.putString("match", UUID.randomUUID().toString());
        root.put("original", original);
        // The escrow folder may not exist on a fresh world, and the compressed write would fail
        // without its parent directory.
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
    }

    @Test
    void validEscrowLoadsAndOverridesSavesWhileBadFilesStopTheLoad() throws Exception {
        MinecraftServer server = TestServer.host().server();
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("seasons/escrow");
        UUID id = UUID.randomUUID();
        Path file = dir.resolve(id + ".nbt"), bad = dir.resolve("renombrado.nbt");
        CompoundTag original = new CompoundTag();
        original.putInt("XpLevel", 7);
        try {
            // Only known modes are accepted: duelos is rejected with IllegalArgumentException,
            // while seasons is accepted below.
            assertThrows(IllegalArgumentException.class, () -> new ArenaJournal(server, "duelos"));
            write(file, id, 1, original);
            ArenaJournal journal = new ArenaJournal(server, "seasons");
            ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, "Preso"), ClientInformation.createDefault());
            // For the escrowed player the save hook ignores the live tag passed in, empty here,
            // and returns the original with XpLevel 7.
            assertEquals(original, journal.saveOverride(player, new CompoundTag()));
            CompoundTag live = new CompoundTag();
            // A player with no escrow gets the very same live tag back.
            assertEquals(live, journal.saveOverride(TestServer.host().player(), live));
            CompoundTag prepared = new CompoundTag();
            prepared.putInt("XpLevel", 9);
            // rebase replaces the stored original in place, so rereading the file shows XpLevel 9
            // instead of 7.
            journal.rebase(id, prepared);
            assertEquals(prepared, NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("original"));
            // A second escrow whose file name is not a player UUID makes the whole load throw
            // IOException instead of being skipped.
            write(bad, id, 1, original);
            assertThrows(IOException.class, () -> new ArenaJournal(server, "seasons"));
            Files.delete(bad);
            // Schema 2 is refused, and so is schema 1 with an empty original profile below.
            write(file, id, 2, original);
            assertThrows(IOException.class, () -> new ArenaJournal(server, "seasons"));
            write(file, id, 1, new CompoundTag());
            assertThrows(IOException.class, () -> new ArenaJournal(server, "seasons"));
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(bad);
        }
    }
}
