// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SimpleRegionStorage: chunk-keyed NBT records in a folder.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class SimpleRegionStorage implements AutoCloseable {
    private final RegionStorageInfo info;
    private final Path folder;

    public SimpleRegionStorage(RegionStorageInfo info, Path folder) {
        this.info = info;
        this.folder = folder;
    }

    public RegionStorageInfo storageInfo() {
        return info;
    }

    private Path file(ChunkPos pos) {
        // Each chunk gets its own compressed file, unlike Minecraft, which packs 32 by 32 chunks
        // into one region file.
        return folder.resolve("c." + pos.x() + "." + pos.z() + ".dat");
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        Path file = file(pos);
        if (!Files.isRegularFile(file)) return CompletableFuture.completedFuture(Optional.empty());
        try {
            return CompletableFuture.completedFuture(Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
        try {
            Path file = file(pos);
            if (tag == null) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(tag, file);
            }
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<Void> synchronize(boolean flush) {
        // Completes at once, unlike Minecraft, which waits for its queued writes.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
    }
}
