/*
 * Keeps a per-server set of restoration keys that are already certified, saved with the world data
 * through a codec that writes the set as a list of strings. get loads or creates the single
 * instance, and finish adds a new key and marks the data for saving.
 */
package dev.braritec.rpg.industry.living;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-server record of completed restoration keys. */
public final class LivingRestorationState extends SavedData {
    /**
     * Membership is by exact string, and a HashSet keeps no order, so the saved list order can
     * vary.
     */
    private final Set<String> complete = new HashSet<>();

    private static final Codec<LivingRestorationState> CODEC = Codec.STRING
            .listOf().xmap(keys -> {
                var restored = new LivingRestorationState();
                restored.complete.addAll(keys);
                return restored;
            }, state -> List.copyOf(state.complete));

    private static final SavedDataType<LivingRestorationState> TYPE =
            new SavedDataType<>(IndustryCatalog.id("living_restorations"),
                    LivingRestorationState::new, CODEC, null);

    /**
     * computeIfAbsent returns the stored instance, creating one on first use.
     */
    public static LivingRestorationState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean completed(String key) {
        return complete.contains(key);
    }

    public boolean finish(String key) {
        // Rejects a repeated key, a full store of 65,536 keys, a null key, or a key over 256
        // characters, and only an accepted key changes state.
        if (complete.contains(key) || complete.size() >= 65_536
                || key == null || key.length() > 256) return false;
        complete.add(key);
        // Marks the data so the new key is written on the next save.
        setDirty();
        return true;
    }
}
