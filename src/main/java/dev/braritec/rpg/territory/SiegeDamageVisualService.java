/*
 * Mirrors persisted siege damage as block-breaking crack overlays and remembers which positions
 * currently show one. initialize registers a job that, every configured number of ticks,
 * reconciles PROJECTED against the saved entries. Overlays with no saved entry are cleared, and
 * each saved entry in a loaded level is checked against the live block and structure before its
 * stage is republished. publish and clear are the only paths that send overlay updates, and both
 * keep PROJECTED in step with what was sent. The set is static and is emptied when the server
 * stops.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.fortification.FortificationRules;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Proyecta grietas de rotura proporcionales al dano de asedio acumulado. */
public final class SiegeDamageVisualService {
    public static final int CLEAR_STAGE = -1;

    /**
     * This is an insertion-ordered set of dimension and position pairs whose overlay was last sent
     * with a visible stage.
     */
    private static final Set<VisualKey> PROJECTED = new LinkedHashSet<>();
    private static boolean initialized;

    private SiegeDamageVisualService() {
    }

    public static void initialize() {
        // Guards against registering the refresh job and the stop listener twice.
        if (initialized) {
            return;
        }
        initialized = true;
        RpgServerTickCoordinator.register("siege_visuals", 1, server -> {
            int interval = RpgServerConfigService.current(server)
                    .territory().siegeVisualRefreshIntervalTicks();
            // With an interval of 20, the refresh runs on ticks 0, 20, 40 and so on.
            if (Math.floorMod(server.getTickCount(), interval) == 0) {
                refreshLoadedStructures(server);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearRuntimeState());
        BraritecRpgMod.LOGGER.info(
                "Grietas estructurales proporcionales Alpha 66 registradas.");
    }

    static void publish(
            ServerLevel level,
            String dimension,
            BlockPos canonicalPos,
            int damageHalfUnits,
            int requiredHalfUnits) {
        // Nothing is sent or recorded when the level belongs to another dimension or the block is
        // unloaded, so PROJECTED keeps its previous state for that key.
        if (!BeaconClaimService.dimension(level).equals(dimension)
                || !level.isLoaded(canonicalPos)) {
            return;
        }
        int stage = stageForDamage(damageHalfUnits, requiredHalfUnits);
        VisualKey key = new VisualKey(dimension, canonicalPos.immutable());
        level.destroyBlockProgress(
                breakerId(dimension, canonicalPos), canonicalPos, stage);
        // A clear stage drops the key so that clearRemovedEntries and clearClaim no longer revisit
        // it.
        if (stage == CLEAR_STAGE) {
            PROJECTED.remove(key);
        } else {
            PROJECTED.add(key);
        }
    }

    static void clear(ServerLevel level, String dimension, BlockPos canonicalPos) {
        VisualKey key = new VisualKey(dimension, canonicalPos.immutable());
        // An overlay that was never recorded is not cleared again. The key is forgotten even when
        // the level is unloaded and no update can be sent.
        if (!PROJECTED.remove(key)) {
            return;
        }
        if (BeaconClaimService.dimension(level).equals(dimension)
                && level.isLoaded(canonicalPos)) {
            level.destroyBlockProgress(
                    breakerId(dimension, canonicalPos), canonicalPos, CLEAR_STAGE);
        }
    }

    static void clearClaim(ServerLevel level, BeaconClaim claim) {
        // Iterates over a copy because clear removes keys from PROJECTED.
        for (VisualKey key : List.copyOf(PROJECTED)) {
            if (claim.contains(key.dimension(), key.pos())) {
                clear(level, key.dimension(), key.pos());
            }
        }
    }

    static int stageForDamage(int damageHalfUnits, int requiredHalfUnits) {
        // No overlay is shown for a nonpositive or Integer.MAX_VALUE requirement, for no damage,
        // or for damage at or past the requirement.
        if (requiredHalfUnits <= 0 || requiredHalfUnits == Integer.MAX_VALUE
                || damageHalfUnits <= 0 || damageHalfUnits >= requiredHalfUnits) {
            return CLEAR_STAGE;
        }
        // Damage is scaled to stages 0 to 9 in long arithmetic so the multiplication cannot
        // overflow an int. For example, 7 of 20 gives 70 / 20 = 3, and 19 of 20 gives 9.
        return Math.min(9, (int) ((long) damageHalfUnits * 10L / requiredHalfUnits));
    }

    static int breakerId(String dimension, BlockPos canonicalPos) {
        // Masking to 30 bits and subtracting from -1 always yields a negative id between -1 and
        // -2^30. The id is the same for the same dimension and position, so later updates address
        // the same overlay.
        int hash = 31 * dimension.hashCode() + canonicalPos.hashCode();
        return -1 - (hash & 0x3fff_ffff);
    }

    static void clearRuntimeState() {
        PROJECTED.clear();
    }

    static int projectedCount() {
        return PROJECTED.size();
    }

    private static void refreshLoadedStructures(MinecraftServer server) {
        SiegeDamageState damage = SiegeDamageState.get(server);
        List<SiegeDamage> entries = damage.entries();
        // Stale overlays are cleared before entries are republished, and both steps use one
        // snapshot of the entries.
        clearRemovedEntries(server, entries);
        long now = System.currentTimeMillis();
        for (SiegeDamage entry : entries) {
            refreshEntry(server, damage, entry, now);
        }
    }

    private static void clearRemovedEntries(
            MinecraftServer server,
            List<SiegeDamage> entries) {
        Set<VisualKey> persisted = new HashSet<>();
        for (SiegeDamage entry : entries) {
            persisted.add(new VisualKey(entry.dimensionId(), entry.pos()));
        }
        for (VisualKey key : List.copyOf(PROJECTED)) {
            if (persisted.contains(key)) {
                continue;
            }
            ServerLevel level = level(server, key.dimension());
            if (level == null) {
                // When no level matches the dimension, the key is only forgotten, since no update
                // can be sent.
                PROJECTED.remove(key);
            } else {
                clear(level, key.dimension(), key.pos());
            }
        }
    }

    private static void refreshEntry(
            MinecraftServer server,
            SiegeDamageState damage,
            SiegeDamage entry,
            long now) {
        ServerLevel level = level(server, entry.dimensionId());
        // Unloaded entries are skipped without touching the saved damage or PROJECTED.
        if (level == null || !level.isLoaded(entry.pos())) {
            return;
        }
        BlockState state = level.getBlockState(entry.pos());
        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        if (!entry.expectedBlockId().equals(blockId)) {
            damage.clear(entry.dimensionId(), entry.pos());
            clear(level, entry.dimensionId(), entry.pos());
            return;
        }
        SiegeStructureResolver.ResolvedStructure structure =
                SiegeStructureResolver.resolve(level, entry.pos(), state);
        // If any structure member is unloaded, the structure cannot be judged, so the entry is
        // left alone until a later refresh.
        boolean membersLoaded = structure.descriptor().members().stream()
                .allMatch(level::isLoaded);
        if (!membersLoaded) {
            return;
        }
        if (!structure.complete()
                || !structure.descriptor().canonicalPos().equals(entry.pos())) {
            damage.clear(entry.dimensionId(), entry.pos());
            clear(level, entry.dimensionId(), entry.pos());
            return;
        }
        // Outside every protected claim and not a fortification, only the overlay is hidden; the
        // saved damage stays.
        if (SiegeExplosionService.protectedClaims(
                level, structure.descriptor().members()).isEmpty()
                && !FortificationRules.applies(state)) {
            clear(level, entry.dimensionId(), entry.pos());
            return;
        }
        SiegeTierRules.Tier tier = SiegeTierRules.tier(structure.canonicalState());
        if (tier == SiegeTierRules.Tier.UNBREAKABLE) {
            damage.clear(entry.dimensionId(), entry.pos());
            clear(level, entry.dimensionId(), entry.pos());
            return;
        }
        // view may itself expire and delete the entry and return zero damage, which publish turns
        // into a clear stage.
        SiegeDamageState.DamageView view = damage.view(
                entry.dimensionId(), entry.pos(), entry.expectedBlockId(), now);
        publish(level, entry.dimensionId(), entry.pos(),
                view.accumulatedHalfUnits(), tier.requiredHalfUnits());
    }

    private static ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (BeaconClaimService.dimension(level).equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    private record VisualKey(String dimension, BlockPos pos) {
        private VisualKey {
            Objects.requireNonNull(dimension, "dimension");
            pos = Objects.requireNonNull(pos, "pos").immutable();
        }
    }
}
