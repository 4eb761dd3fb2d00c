// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: spawn rules kept per entity type.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public final class SpawnPlacements {
    private static final Map<EntityType<?>, SpawnPredicate> RULES = new HashMap<>();
    private static final Map<EntityType<?>, SpawnPlacementTypes> PLACEMENTS = new HashMap<>();

    private SpawnPlacements() {
    }

    public static void register(EntityType<?> type, SpawnPlacementTypes placement, SpawnPredicate predicate) {
        PLACEMENTS.put(type, placement);
        RULES.put(type, predicate);
    }

    public static boolean isSpawnPositionOk(EntityType<?> type, ServerLevel level, BlockPos pos) {
        return level.getWorldBorder().isWithinBounds(pos);
    }

    public static boolean checkSpawnRules(EntityType<?> type, ServerLevel level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        SpawnPredicate rule = RULES.get(type);
        return rule == null || rule.test(type, level, reason, pos, random);
    }

    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, ServerLevel level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }
}
