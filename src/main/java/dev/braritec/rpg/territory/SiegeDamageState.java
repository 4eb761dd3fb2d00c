/*
 * Keeps a world-wide saved map of damaged blocks, keyed by dimension id and position, and applies
 * the siege rules that grow, shrink, read and expire those records. get loads or creates the saved
 * instance and reloads both repair delays from server config on every call, so callers should
 * obtain the state through it. apply, repair, view and hasActiveDamage each treat a record as gone
 * when the block id no longer matches or its delay has passed, then delete it and mark the data
 * dirty. snapshot and restore move the entries to and from NBT through the saving codec.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SiegeDamageState extends SavedData {
    /**
     * These ten and sixty minute fallback delays are used until get overwrites them from config.
     */
    public static final long DEFAULT_REPAIR_AFTER_MILLIS = 10L * 60L * 1000L;
    public static final long BEACON_REPAIR_AFTER_MILLIS = 60L * 60L * 1000L;
    private static final String BEACON_BLOCK_ID = "minecraft:beacon";

    /**
     * Entries are stored as a flat list and re-keyed by dimension and position on load, so a later
     * duplicate replaces an earlier one.
     */
    static final Codec<SiegeDamageState> CODEC = SiegeDamage.CODEC.listOf()
            .fieldOf("damaged_blocks")
            .codec()
            .xmap(SiegeDamageState::new, state -> List.copyOf(state.damage.values()));

    private static final SavedDataType<SiegeDamageState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "siege_damage"),
            SiegeDamageState::new,
            CODEC,
            DataFixTypes.LEVEL);

    private final Map<Key, SiegeDamage> damage = new LinkedHashMap<>();
    /**
     * These delays are not encoded by CODEC. get refreshes both from config, and expired reads
     * them at each check, so changed minutes also apply to existing records.
     */
    private transient long ordinaryRepairAfterMillis = DEFAULT_REPAIR_AFTER_MILLIS;
    private transient long beaconRepairAfterMillis = BEACON_REPAIR_AFTER_MILLIS;

    public CompoundTag snapshot() {
        return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    /**
     * Replaces every entry with those parsed from the tag and leaves the repair delays as they
     * are. A tag the codec rejects throws before anything is cleared.
     */
    public void restore(CompoundTag value) {
        SiegeDamageState other = CODEC.parse(NbtOps.INSTANCE, value).getOrThrow();
        damage.clear();
        damage.putAll(other.damage);
        setDirty();
    }

    public SiegeDamageState() {
    }

    private SiegeDamageState(List<SiegeDamage> loaded) {
        loaded.forEach(value -> damage.put(new Key(value.dimensionId(), value.pos()), value));
    }

    public static SiegeDamageState get(MinecraftServer server) {
        SiegeDamageState state = server.getDataStorage().computeIfAbsent(TYPE);
        RpgServerConfig.SiegeBalance balance = RpgServerConfigService.current(server).siege();
        // Minutes become milliseconds; for example, 15 minutes gives 900000.
        state.ordinaryRepairAfterMillis = balance.ordinaryStructureRepairMinutes() * 60_000L;
        state.beaconRepairAfterMillis = balance.beaconRepairMinutes() * 60_000L;
        return state;
    }

    public List<SiegeDamage> entries() { return List.copyOf(damage.values()); }

    public boolean hasActiveDamage(
            String dimension,
            BlockPos pos,
            String blockId,
            long nowMillis) {
        Key key = new Key(dimension, pos.immutable());
        SiegeDamage current = damage.get(key);
        if (current == null) {
            return false;
        }
        // A different block id at the position means the damaged block was replaced. That counts
        // like expiry: the record is dropped and no damage is reported.
        boolean repaired = !current.expectedBlockId().equals(blockId) || expired(current, nowMillis);
        if (repaired) {
            damage.remove(key);
            setDirty();
            return false;
        }
        return current.accumulatedHalfUnits() > 0;
    }

    public Impact apply(
            String dimension,
            BlockPos pos,
            String blockId,
            int halfUnits,
            int requiredHalfUnits,
            long nowMillis,
            UUID eventId) {
        Key key = new Key(dimension, pos.immutable());
        SiegeDamage current = damage.get(key);
        // A repeated event id is ignored so that one event cannot count twice. The existing total
        // is returned unchanged and nothing is marked dirty.
        if (current != null && current.lastEventId().equals(eventId)) {
            return new Impact(false, false, current.accumulatedHalfUnits());
        }
        int previous = current == null
                || !current.expectedBlockId().equals(blockId)
                || expired(current, nowMillis)
                        ? 0
                        : current.accumulatedHalfUnits();
        // Negative hits add nothing, and the total is capped at the requirement. For example, 6
        // stored plus a hit of 5 with 10 required gives 10, which destroys the block and removes
        // the record.
        int accumulated = Math.min(requiredHalfUnits, previous + Math.max(0, halfUnits));
        boolean destroyed = accumulated >= requiredHalfUnits;
        if (destroyed) {
            damage.remove(key);
        } else {
            // Every stored hit restarts the expiry timer, because the record takes now as its last
            // impact time.
            damage.put(key, new SiegeDamage(
                    dimension, pos.immutable(),
                    blockId, accumulated, nowMillis, eventId));
        }
        setDirty();
        return new Impact(true, destroyed, accumulated);
    }

    public Repair repair(
            String dimension,
            BlockPos pos,
            String blockId,
            int requestedHalfUnits,
            long nowMillis) {
        if (requestedHalfUnits <= 0) {
            throw new IllegalArgumentException("repair must be positive");
        }
        Key key = new Key(dimension, pos.immutable());
        SiegeDamage current = damage.get(key);
        if (current == null) {
            return Repair.noDamage();
        }
        if (!current.expectedBlockId().equals(blockId) || expired(current, nowMillis)) {
            damage.remove(key);
            setDirty();
            return Repair.noDamage();
        }
        // With 7 stored, a request of 3 repairs 3 and leaves 4. A request of 10 repairs only 7 and
        // removes the record as fully repaired.
        int repaired = Math.min(requestedHalfUnits, current.accumulatedHalfUnits());
        int remaining = current.accumulatedHalfUnits() - repaired;
        if (remaining == 0) {
            damage.remove(key);
        } else {
            // The last impact time and event id are kept, so repairing does not postpone automatic
            // expiry.
            damage.put(key, new SiegeDamage(
                    current.dimensionId(), current.pos(), current.expectedBlockId(),
                    remaining, current.lastImpactMillis(), current.lastEventId()));
        }
        setDirty();
        return new Repair(true, remaining == 0, repaired, remaining);
    }

    public DamageView view(
            String dimension,
            BlockPos pos,
            String blockId,
            long nowMillis) {
        Key key = new Key(dimension, pos.immutable());
        SiegeDamage current = damage.get(key);
        if (current == null) {
            return DamageView.none();
        }
        if (!current.expectedBlockId().equals(blockId) || expired(current, nowMillis)
                || current.accumulatedHalfUnits() == 0) {
            damage.remove(key);
            setDirty();
            return DamageView.none();
        }
        long delay = repairAfterMillis(blockId);
        // The repair time saturates at Long.MAX_VALUE instead of overflowing. A hit at 1000 with a
        // 600000 delay repairs at 601000.
        long repairAt = current.lastImpactMillis() > Long.MAX_VALUE - delay
                ? Long.MAX_VALUE
                : current.lastImpactMillis() + delay;
        return new DamageView(current.accumulatedHalfUnits(), repairAt);
    }

    public void clear(String dimension, BlockPos pos) {
        if (damage.remove(new Key(dimension, pos)) != null) {
            setDirty();
        }
    }

    public long impactAge(
            String dimension,
            BlockPos pos,
            String blockId,
            long now) {
        // view runs first so that a stale record is purged before the map is read again. No damage
        // yields Long.MAX_VALUE, and a clock earlier than the hit yields 0.
        DamageView view = view(dimension, pos, blockId, now);
        SiegeDamage value = damage.get(new Key(dimension, pos.immutable()));
        return view.accumulatedHalfUnits() == 0 || value == null
                ? Long.MAX_VALUE
                : Math.max(0, now - value.lastImpactMillis());
    }

    long repairAfterMillis(String blockId) {
        // Only a beacon gets the longer beacon delay; every other block id uses the ordinary one.
        return BEACON_BLOCK_ID.equals(blockId)
                ? beaconRepairAfterMillis
                : ordinaryRepairAfterMillis;
    }

    private boolean expired(SiegeDamage damage, long nowMillis) {
        // A hit time later than now never counts as expired. Otherwise, a hit at 1000 with a
        // 600000 delay is expired from now 601000 onward.
        return nowMillis >= damage.lastImpactMillis()
                && nowMillis - damage.lastImpactMillis()
                        >= repairAfterMillis(damage.expectedBlockId());
    }

    public record Impact(boolean accepted, boolean destroyed, int accumulatedHalfUnits) {
    }

    public record Repair(
            boolean accepted,
            boolean fullyRepaired,
            int repairedHalfUnits,
            int remainingHalfUnits) {
        static Repair noDamage() {
            return new Repair(false, false, 0, 0);
        }
    }

    public record DamageView(int accumulatedHalfUnits, long repairsAtMillis) {
        /**
         * A view is either empty, with both fields zero, or has positive damage with a nonzero
         * repair time. Anything else throws.
         */
        public DamageView {
            if (accumulatedHalfUnits < 0
                    || repairsAtMillis < 0
                    || accumulatedHalfUnits == 0 && repairsAtMillis != 0
                    || accumulatedHalfUnits > 0 && repairsAtMillis == 0) {
                throw new IllegalArgumentException("invalid siege damage view");
            }
        }

        static DamageView none() {
            return new DamageView(0, 0);
        }
    }

    private record Key(String dimension, BlockPos pos) {
    }
}
