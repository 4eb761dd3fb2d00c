// Stand-in for Minecraft's net.minecraft.world.level.storage.SavedDataStorage: one saved-data instance per id, loaded from and saved to NBT files.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;

public class SavedDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new LinkedHashMap<>();

    public SavedDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path getDataFile(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) return existing;
        T created = type.constructor().get();
        set(type, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData cached = cache.get(type.id());
        if (cached != null) return (T) cached;
        T loaded = readSavedData(type);
        if (loaded != null) {
            cache.put(type.id(), loaded);
            types.put(type.id(), type);
        }
        return loaded;
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type.id(), data);
        types.put(type.id(), type);
    }

    private <T extends SavedData> T readSavedData(SavedDataType<T> type) {
        if (dataFolder == null) return null;
        Path file = getDataFile(type.id());
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            Tag data = root.get("data");
            if (data == null) return null;
            // Decodes the stored tag as it is; Minecraft first upgrades it with data fixers by the
            // data version saved in the file.
            return type.codec().parse(NbtOps.INSTANCE, data).resultOrPartial(message -> LOGGER.error("Could not decode saved data {}: {}", type.id(), message)).orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + type.id(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void save(Identifier id, SavedDataType<T> type, SavedData data) {
        if (dataFolder == null || !data.isDirty()) return;
        Tag encoded = type.codec().encodeStart(NbtOps.INSTANCE, (T) data).result().orElse(null);
        if (encoded == null) return;
        CompoundTag root = new CompoundTag();
        root.put("data", encoded);
        try {
            Path file = getDataFile(id);
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
            data.setDirty(false);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write saved data " + id, e);
        }
    }

    public synchronized CompletableFuture<Void> scheduleSave() {
        // Writes every dirty entry on the calling thread and then returns an already completed
        // future; Minecraft's storage writes the files on a background I/O executor.
        try {
            for (Map.Entry<Identifier, SavedData> entry : cache.entrySet()) save(entry.getKey(), types.get(entry.getKey()), entry.getValue());
            return CompletableFuture.completedFuture(null);
        } catch (UncheckedIOException e) {
            return CompletableFuture.failedFuture(e.getCause());
        }
    }

    public void saveAndJoin() {
        scheduleSave().join();
    }

    public void close() {
        saveAndJoin();
    }
}
