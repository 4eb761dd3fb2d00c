/*
 * Supplies the roster, home, area and hostility rules that the troop code depends on. One adapter
 * is set globally through install and read through get, which returns null until then, so callers
 * test for null. The default hooks return null to mean no override.
 */
package dev.braritec.rpg.industry;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public interface TroopPlatform {
    List<PathfinderMob> roster(ServerPlayer owner);

    BlockPos home(ServerPlayer owner, PathfinderMob mob);

    boolean inside(ServerLevel level, UUID owner, BlockPos home, BlockPos position);

    boolean enemy(PathfinderMob mob, UUID owner, BlockPos home, LivingEntity target);

    default List<PathfinderMob> defenseGroup(PathfinderMob mob) {
        return null;
    }

    default Boolean defenseTarget(PathfinderMob mob, LivingEntity target) {
        return null;
    }

    /**
     * An empty roster uses 0 points. Otherwise, the first mob's defense group is the pool when one
     * is provided, else the whole roster, and the costs of the mobs that TroopBudget.select picks
     * are summed.
     */
    default int usedPoints(ServerPlayer owner) {
        var all = roster(owner);
        if (all.isEmpty()) return 0;
        var pool = defenseGroup(all.getFirst());
        return TroopBudget.select(pool == null ? all : pool).stream()
                .mapToInt(TroopBudget::cost).sum();
    }

    default void synchronize(ServerPlayer owner, PathfinderMob mob, TroopCommand order) {}

    static TroopPlatform get() { return Holder.value; }
    static void install(TroopPlatform adapter) {
        // Rejects null and replaces any earlier adapter.
        Holder.value = Objects.requireNonNull(adapter);
    }

    /**
     * Interface fields are implicitly final, so the mutable adapter slot lives in this nested
     * class.
     */
    final class Holder {
        private Holder() {}
        private static TroopPlatform value;
    }
}
