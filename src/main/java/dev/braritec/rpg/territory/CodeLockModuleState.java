/*
 * Keeps, in per-world saved data, every installed code-lock module keyed by dimension and block
 * position. install enforces one module per position, one beacon module per claim and at most 512
 * door modules per claim; install and remove mark the data dirty only when something changes.
 * Loading rebuilds the map from the saved list, and the LinkedHashMap keeps insertion order so the
 * list is written back in that order.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CodeLockModuleState extends SavedData {
    /**
     * Enforced in install via doorCount, which scans every module.
     */
    public static final int MAX_DOOR_MODULES_PER_CLAIM = 512;

    public enum Kind {
        BEACON("beacon"),
        DOOR("door");

        private final String serialized;

        Kind(String serialized) {
            this.serialized = serialized;
        }

        String serialized() {
            return serialized;
        }

        /**
         * An unknown stored string throws instead of mapping to a default kind.
         */
        static Kind parse(String value) {
            for (Kind kind : values()) {
                if (kind.serialized.equals(value)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("Unknown CODE LOCK module kind: " + value);
        }
    }

    public record InstalledModule(
            String dimension,
            BlockPos pos,
            UUID claimId,
            Kind kind) {
        /**
         * The kind is stored as its lowercase string through parse and serialized.
         */
        static final Codec<InstalledModule> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("dimension").forGetter(InstalledModule::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(InstalledModule::pos),
                UUIDUtil.CODEC.fieldOf("claim_id").forGetter(InstalledModule::claimId),
                Codec.STRING.xmap(Kind::parse, Kind::serialized)
                        .fieldOf("kind").forGetter(InstalledModule::kind))
                .apply(instance, InstalledModule::new));

        public InstalledModule {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(pos, "pos");
            Objects.requireNonNull(claimId, "claimId");
            Objects.requireNonNull(kind, "kind");
            // Dimension ids must be non-blank and at most 128 characters.
            if (dimension.isBlank() || dimension.length() > 128) {
                throw new IllegalArgumentException("Invalid CODE LOCK module dimension");
            }
            // An immutable copy, so a later change to a mutable BlockPos cannot alter a stored
            // record.
            pos = pos.immutable();
        }
    }

    /**
     * The lookup key; equality is by dimension string and position, and the position is copied so
     * its hash stays stable.
     */
    private record Key(String dimension, BlockPos pos) {
        private Key {
            pos = pos.immutable();
        }
    }

    /**
     * Saves the map values as a list under "modules"; loading goes through the list constructor.
     */
    private static final Codec<CodeLockModuleState> CODEC = InstalledModule.CODEC.listOf()
            .fieldOf("modules")
            .codec()
            .xmap(CodeLockModuleState::new, state -> List.copyOf(state.modules.values()));
    /**
     * A world without saved data starts from the empty constructor.
     */
    private static final SavedDataType<CodeLockModuleState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "code_lock_modules"),
            CodeLockModuleState::new,
            CODEC,
            DataFixTypes.LEVEL);
    private final Map<Key, InstalledModule> modules = new LinkedHashMap<>();

    public CodeLockModuleState() {}

    /**
     * If the loaded list holds two entries with the same key, the later one replaces the earlier.
     */
    private CodeLockModuleState(List<InstalledModule> loaded) {
        for (InstalledModule module : loaded) {
            modules.put(new Key(module.dimension(), module.pos()), module);
        }
    }

    public static CodeLockModuleState get(MinecraftServer server) {
        // The server's data storage loads or creates the instance once and returns the same one
        // afterwards.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public List<InstalledModule> modules() {
        return List.copyOf(modules.values());
    }

    public InstalledModule at(String dimension, BlockPos pos) {
        return modules.get(new Key(dimension, pos));
    }

    /**
     * Returns false without changing anything when the key is taken, when the claim already has a
     * beacon module anywhere, or when the claim's door count has reached the limit.
     */
    public boolean install(String dimension, BlockPos pos, UUID claimId, Kind kind) {
        Key key = new Key(dimension, pos);
        if (modules.containsKey(key)) {
            return false;
        }
        // A linear scan over all modules, so one claim can never hold two beacon modules.
        if (kind == Kind.BEACON && modules.values().stream()
                .anyMatch(module -> module.claimId().equals(claimId)
                        && module.kind() == Kind.BEACON)) {
            return false;
        }
        if (kind == Kind.DOOR && doorCount(claimId) >= MAX_DOOR_MODULES_PER_CLAIM) {
            return false;
        }
        modules.put(key, new InstalledModule(dimension, pos, claimId, kind));
        setDirty();
        return true;
    }

    /**
     * Returns the removed record, or null when nothing was stored there.
     */
    public InstalledModule remove(String dimension, BlockPos pos) {
        InstalledModule removed = modules.remove(new Key(dimension, pos));
        if (removed != null) {
            setDirty();
        }
        return removed;
    }

    public int doorCount(UUID claimId) {
        return (int) modules.values().stream()
                .filter(module -> module.claimId().equals(claimId) && module.kind() == Kind.DOOR)
                .count();
    }
}
