/*
 * Decides whether a hay block sits inside a complete stable, and whether an animal may use its
 * assigned stable or a block near it. missing checks the requirements in a fixed order and returns
 * the first failure as a key. valid, permits and pasture build on the keeper and stable stored in
 * the animal's HusbandryData. standing and shelterTime are small checks of world positions and
 * weather.
 */
package dev.braritec.rpg.industry.husbandry;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class StableEnvironment {
    public static final int RANGE = 12;

    // Returns the first unmet requirement of the stable around the hay block, or "ready".
    public static String missing(ServerLevel level, BlockPos root) {
        // An unloaded chunk or a block other than hay at the root both report "hay".
        if (!level.hasChunkAt(root) || !level.getBlockState(root).is(Blocks.HAY_BLOCK)) return "hay";
        // The whole 5x5x5 box, from the root level up 4 blocks, must be loaded before any block in
        // it is read.
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 4, 2)))
            if (!level.hasChunkAt(pos)) return "loaded";
        // Each of the 3x3 floor cells, the hay itself included, must be solid and dry, have two
        // collision-free, fluid-free blocks above it, and have a solid roof block 3 above. The
        // first cell that fails decides the result.
        for (BlockPos floor : BlockPos.betweenClosed(root.offset(-1, 0, -1), root.offset(1, 0, 1))) {
            if (!level.getBlockState(floor).isSolidRender() || !level.getFluidState(floor).isEmpty()) return "floor";
            for (int y = 1; y <= 2; y++) {
                BlockPos pos = floor.above(y);
                if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() || !level.getFluidState(pos).isEmpty()) return "space";
            }
            if (!level.getBlockState(floor.above(3)).isSolidRender()) return "roof";
        }
        int posts = 0;
        boolean water = false;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            // Only the 16 cells on the outer ring at distance 2 are checked. Posts are looked for
            // one block above the root level, and water at the root level under those same cells.
            if (Math.abs(x) != 2 && Math.abs(z) != 2) continue;
            BlockPos pos = root.offset(x, 1, z);
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)) posts++;
            if (level.getFluidState(pos.below()).is(FluidTags.WATER)) water = true;
        }
        // Posts are checked before water, so a ring with 3 fences and water still reports "posts".
        return posts < 4 ? "posts" : !water ? "water" : "ready";
    }

    /**
     * Valid means the animal has a keeper and a stable in its own dimension, is within 32 blocks
     * of it (squared distance 1024), and the stable reports ready.
     */
    public static boolean valid(Animal animal) {
        HusbandryData data = HusbandryData.of(animal);
        return data.keeper != null && data.stable != null && data.stable.dimension().equals(animal.level().dimension())
                && animal.level() instanceof ServerLevel level && animal.blockPosition().distSqr(data.stable.pos()) <= 1024.0D
                && missing(level, data.stable.pos()).equals("ready");
    }

    /**
     * A target must be loaded, inside the world border and within 16 blocks of the stable. It must
     * then also pass the fortification automation check from the stable position, and territory
     * rules must let the stored keeper control it.
     */
    public static boolean permits(Animal animal, BlockPos target) {
        HusbandryData data = HusbandryData.of(animal);
        if (data.stable == null || data.keeper == null || !(animal.level() instanceof ServerLevel level)
                || !data.stable.dimension().equals(level.dimension()) || !level.hasChunkAt(target)
                || !level.getWorldBorder().isWithinBounds(target) || target.distSqr(data.stable.pos()) > 256.0D) return false;
        return FortificationHooks.ready() && FortificationHooks.get().automation(level, data.stable.pos(), target)
                && TerritoryCompatibility.allows(level, target, data.keeper, TerritoryCompatibility.Action.CONTROL);
    }

    /**
     * A position is standable when the block below is solid and the position and the block above
     * it are both free of collision and fluid.
     */
    public static boolean standing(ServerLevel level, BlockPos pos) {
        return level.hasChunkAt(pos) && level.getBlockState(pos.below()).isSolidRender() && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty() && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }

    /**
     * Pasture adds three conditions to a permitted, standable position: grass below, open sky, and
     * raw brightness of at least 9.
     */
    public static boolean pasture(Animal animal, BlockPos pos) {
        return animal.level() instanceof ServerLevel level && permits(animal, pos) && standing(level, pos)
                && level.getBlockState(pos.below()).is(Blocks.GRASS_BLOCK) && level.canSeeSky(pos)
                && level.getRawBrightness(pos, 0) >= 9;
    }

    /**
     * Either rain or darkness counts as a time to shelter.
     */
    public static boolean shelterTime(ServerLevel level) {
        return level.isRaining() || level.isDarkOutside();
    }

    private StableEnvironment() {
    }
}
