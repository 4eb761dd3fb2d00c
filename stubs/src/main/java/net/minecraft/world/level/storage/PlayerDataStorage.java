// Stand-in for Minecraft's net.minecraft.world.level.storage.PlayerDataStorage: saves and loads player data files.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    private final Path playerDir;

    public PlayerDataStorage(Path playerDir) {
        this.playerDir = playerDir;
    }

    public void save(Player player) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.level().registryAccess());
        player.saveWithoutId(output);
        // Writes straight to the .dat file and throws on failure; Minecraft writes a temporary
        // file, keeps a .dat_old backup and logs a failure instead of throwing.
        try {
            Files.createDirectories(playerDir);
            NbtIo.writeCompressed(output.buildResult(), playerDir.resolve(player.getStringUUID() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<CompoundTag> load(String uuid) {
        Path file = playerDir.resolve(uuid + ".dat");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            return Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
