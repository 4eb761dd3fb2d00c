/*
 * Static checks shared by the wildlife goal and bat flight. kind maps an entity to a small index.
 * permits gates any position on loaded chunks, the world border, fortification automation and
 * territory access. The block predicates describe standing spots, shelter, bat roosts and the
 * surroundings each kind favours. Most predicates first confirm the chunks they read are loaded
 * and return false when they are not.
 */
package dev.braritec.rpg.industry.wildlife;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Block and permission checks shared by the wildlife behaviours. */
public final class WildlifeEnvironment {
    /**
     * Returns 0 for a panda, 1 for a polar bear, 2 for a fox, 3 for a rabbit other than the EVIL
     * variant, 4 for a bat and -1 for anything else; habitat and WildlifeGoal switch on these
     * values.
     */
    public static int kind(Entity e) {
        return e instanceof Panda ? 0 : e instanceof PolarBear ? 1 : e instanceof Fox ? 2
            : e instanceof Rabbit r && r.getVariant() != Rabbit.Variant.EVIL ? 3
            : e instanceof Bat ? 4 : -1;
    }

    public static boolean permits(Mob m, BlockPos q) {
        // Because of short-circuit order, FortificationHooks.get is reached only after ready
        // returns true, and only on a server level with the chunk loaded.
        return m.level() instanceof ServerLevel l && l.hasChunkAt(q) && l.getWorldBorder().isWithinBounds(q)
            && FortificationHooks.ready() && FortificationHooks.get().automation(l, m.blockPosition(), q)
            && TerritoryCompatibility.allows(l, q, m.getUUID(), TerritoryCompatibility.Action.ACCESS);
    }

    public static boolean nearbyPlayer(Mob m) {
        // 1024 is 32 squared, so any non-spectator player within 32 blocks counts; the cast
        // assumes the mob is on a server level.
        return ((ServerLevel) m.level()).players().stream()
            .anyMatch(p -> !p.isSpectator() && p.distanceToSqr(m) <= 1024);
    }

    public static boolean standing(ServerLevel l, BlockPos q) {
        if (!l.hasChunkAt(q) || !l.hasChunkAt(q.above(3)) || !l.hasChunkAt(q.below())) return false;
        // A standing spot needs a solid block below, air for two blocks of body height and no
        // fluid at the feet.
        return l.getBlockState(q.below()).isSolidRender() && l.getBlockState(q).isAir()
            && l.getBlockState(q.above()).isAir() && l.getFluidState(q).isEmpty();
    }

    public static boolean shelter(ServerLevel l, BlockPos q) {
        if (!standing(l, q)) return false;
        // Cover can only start at two blocks up, because standing already requires air at the feet
        // and head; a solid block or leaves at height 2 or 3 counts.
        for (int y = 2; y <= 3; y++) {
            BlockState s = l.getBlockState(q.above(y));
            if (s.isSolidRender() || s.is(BlockTags.LEAVES)) return true;
        }
        return false;
    }

    public static boolean roost(ServerLevel l, BlockPos q) {
        // A roost is an air block directly under a solid block, with raw brightness of 7 or less.
        return l.hasChunkAt(q) && l.hasChunkAt(q.above()) && l.getBlockState(q).isAir()
            && l.getBlockState(q.above()).isSolidRender() && l.getRawBrightness(q, 0) <= 7;
    }

    public static boolean habitat(ServerLevel l, BlockPos q, int kind) {
        // The scan covers a 5x3x5 box around q. Checking the two corners rejects quickly, and the
        // per-block check still catches any unloaded chunk in between.
        if (!l.hasChunkAt(q.offset(-2, -1, -2)) || !l.hasChunkAt(q.offset(2, 1, 2))) return false;
        boolean water = false; boolean ice = false; boolean plant = false;
        for (BlockPos p : BlockPos.betweenClosed(q.offset(-2, -1, -2), q.offset(2, 1, 2))) {
            if (!l.hasChunkAt(p)) return false;
            BlockState s = l.getBlockState(p);
            water |= s.getFluidState().is(FluidTags.WATER);
            ice |= s.is(BlockTags.ICE) || s.is(Blocks.SNOW_BLOCK);
            plant |= switch (kind) {
                case 0 -> s.is(Blocks.BAMBOO);
                case 3 -> s.is(Blocks.GRASS_BLOCK) || s.is(BlockTags.FLOWERS);
                case 2 -> s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.PODZOL);
                case 4 -> s.is(BlockTags.FLOWERS) || s.is(Blocks.HANGING_ROOTS);
                default -> false;
            };
        }
        // Polar bears need both water and ice or snow blocks, and bats accept water or their
        // plants. The others need their plant, so kind -1 is always false.
        return kind == 1 ? water && ice : kind == 4 ? water || plant : plant;
    }

    private WildlifeEnvironment() {}
}
