/*
 * Serializes a player with the game's own codec on the server thread, then writes the compressed
 * NBT to a temporary file in the player-data directory. The file is flushed to disk, read back and
 * compared with what was written, and only then renamed over the player's UUID file. Any failure
 * leaves the existing file untouched, and the finally block removes the temporary file on every
 * path.
 */
package dev.braritec.rpg.official.aurora;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;

public final class AuroraPlayerCheckpoint {
    /** Writes the player's data with Minecraft's own codec, verifies it and moves it atomically into place. */
    public static void save(ServerPlayer player) throws IOException {
        // saveWithoutId reads live entity state, so it must not run off the server thread.
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Aurora checkpoint requires the server thread");
        }
        ProblemReporter.Collector problems = new ProblemReporter.Collector(player.problemPath());
        TagValueOutput output = TagValueOutput.createWithContext(problems, player.registryAccess());
        player.saveWithoutId(output);
        // Any problem reported during serialization aborts the save before anything touches the
        // disk.
        if (!problems.isEmpty()) {
            throw new IOException("Incomplete Aurora native player serialization");
        }
        CompoundTag expected = output.buildResult();
        Path directory = player.level().getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Files.createDirectories(directory);
        Path target = directory.resolve(player.getStringUUID() + ".dat");
        // NOFOLLOW_LINKS makes a symbolic link, directory or other non-regular entry at the target
        // abort the save instead of being followed or replaced.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Aurora player destination is not a regular file; original retained");
        }
        Path temporary = null;
        try {
            // The temporary file sits in the target directory so the later atomic move stays on
            // one file system; the UUID prefix ties it to the player.
            temporary = Files.createTempFile(directory, player.getStringUUID() + "-aurora-", ".dat.tmp");
            NbtIo.writeCompressed(expected, temporary);
            // force(true) flushes content and metadata before the rename, so the rename never
            // exposes data that is not yet on disk.
            try (FileChannel file = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                file.force(true);
            }
            // The read-back is capped at 16 * 1024 * 1024 = 16777216 accounted bytes; a mismatch
            // aborts before the target is replaced.
            if (!expected.equals(NbtIo.readCompressed(
                    temporary, NbtAccounter.create(16 * 1024 * 1024)))) {
                throw new IOException("Incomplete Aurora native player document");
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this does nothing;
            // after a failure it removes the partial file.
            if (temporary != null) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    private AuroraPlayerCheckpoint() {
    }
}
