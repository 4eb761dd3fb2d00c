/*
 * Surveys a 9x5x9 volume above a root block, counting water, substrate, plants, live coral,
 * shelters and nearby fish, and turns the counts into a readiness reason and a habitat bit mask.
 * The volume is the one contains() tests: four blocks either side horizontally, and from the
 * root's level up four. permits() decides whether a keeper-bound fish may move to a position by
 * combining that volume, water and border checks with fortification and territory checks; the fish
 * goal calls it for each target and for every path node.
 */
package dev.braritec.rpg.industry.reef;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ReefEnvironment {
    /**
     * An unloaded survey has loaded set to false and every count at zero, so missing() reports
     * "loaded" before any threshold is looked at.
     */
    public record Survey(boolean loaded, int water, int sand, int gravel, int rock, int grass, int kelp, int live,
            int families, List<BlockPos> shelters, List<AbstractFish> fish, int tropical) {
        /**
         * Checks run in a fixed order and the first failure is returned, so a survey with 20 water
         * blocks and no fish reports "water", not "fish"; "ready" needs at least 32 water blocks,
         * two seagrass or kelp blocks combined, one shelter and two fish.
         */
        public String missing() {
            return !loaded ? "loaded" : water < 32 ? "water"
                    : grass + kelp < 2 ? "plants" : shelters.isEmpty() ? "shelter"
                    : fish.size() < 2 ? "fish" : "ready";
        }

        // Bit mask of habitat kinds present: 1 seagrass bed, 2 kelp gravel, 4 rocky shelters, 8 coral reef.
        public int habitats() {
            // An unready survey always yields 0, even when its counts would match a habitat.
            if (!missing().equals("ready")) return 0;
            // Example: sand 6 and grass 4 set bit 1, and adding gravel 4 and kelp 6 sets bit 2,
            // giving 3; the coral bit also needs three distinct families in the mask and three
            // tropical fish.
            return (sand >= 6 && grass >= 4 ? 1 : 0)
                    | (gravel >= 4 && kelp >= 6 ? 2 : 0)
                    | (rock >= 12 && shelters.size() >= 2 ? 4 : 0)
                    | (live >= 4 && Integer.bitCount(families) >= 3
                    && tropical >= 3 ? 8 : 0);
        }
    }

    /**
     * Only cod, salmon and tropical fish take part, so the survey skips every other AbstractFish
     * subtype.
     */
    public static boolean supports(AbstractFish fish) {
        return fish.getType() == EntityTypes.COD || fish.getType() == EntityTypes.SALMON
                || fish.getType() == EntityTypes.TROPICAL_FISH;
    }

    /**
     * The horizontal bounds are symmetric but the vertical range only goes up, so a position one
     * block below the root is outside.
     */
    public static boolean contains(BlockPos root, BlockPos pos) {
        return Math.abs(root.getX() - pos.getX()) <= 4 && Math.abs(root.getZ() - pos.getZ()) <= 4
                && pos.getY() >= root.getY() && pos.getY() <= root.getY() + 4;
    }

    /**
     * Unloaded positions count as dry, and a block holding water that still has a collision shape
     * is rejected, because a fish needs the space to be open.
     */
    public static boolean water(ServerLevel level, BlockPos pos) {
        return level.hasChunkAt(pos) && level.getFluidState(pos).is(FluidTags.WATER)
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A shelter is an open water space with solid blocks directly above and below it.
     */
    public static boolean shelter(ServerLevel level, BlockPos pos) {
        if (!water(level, pos) || !level.getBlockState(pos.below()).isSolidRender()
                || !level.getBlockState(pos.above()).isSolidRender()) return false;
        int walls = 0, open = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = pos.relative(dir);
            // An unloaded neighbor rejects the position outright rather than counting as neither
            // wall nor water.
            if (!level.hasChunkAt(neighbor)) return false;
            if (level.getBlockState(neighbor).isSolidRender()) walls++;
            if (water(level, neighbor)) open++;
        }
        // Needs at least one solid side and two open water sides, so a fully enclosed pocket and
        // an open spot with no walls both fail.
        return walls >= 1 && open >= 2;
    }

    public static Survey survey(ServerLevel level, BlockPos root) {
        // The loaded check covers a box one block wider on each side and one block lower than the
        // scan, because shelter() reads neighbors just outside the scanned volume.
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-5, -1, -5), root.offset(5, 5, 5)))
            if (!level.hasChunkAt(pos)) return new Survey(false, 0, 0, 0, 0, 0, 0, 0, 0, List.of(), List.of(), 0);
        int water = 0, sand = 0, gravel = 0, rock = 0, grass = 0, kelp = 0, live = 0,
                families = 0;
        ArrayList<BlockPos> shelters = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-4, 0, -4), root.offset(4, 4, 4))) {
            BlockState state = level.getBlockState(pos);
            if (level.getFluidState(pos).is(FluidTags.WATER)) water++;
            if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)) sand++;
            if (state.is(Blocks.GRAVEL)) gravel++;
            if (state.is(Blocks.STONE) || state.is(Blocks.PRISMARINE) || state.is(Blocks.PRISMARINE_BRICKS)
                    || state.is(Blocks.DARK_PRISMARINE)) rock++;
            if (state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS)) grass++;
            if (state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT)) kelp++;
            // Plants and fans count as live when their own position holds water; a living coral
            // block whose own position is dry falls through to the second branch, which counts it
            // when any of its six neighbors is water. Dead blocks never count.
            ReefCatalog.Coral coral = ReefCatalog.coral(state.getBlock());
            if (coral != null && state.getBlock() != coral.dead() && level.getFluidState(pos).is(FluidTags.WATER)) {
                // Each family sets its id bit, so two tube corals and one brain coral give a
                // families value of 0b11 and a live count of 3.
                families |= 1 << coral.id(); live++;
            } else if (coral != null && state.getBlock() == coral.living()) {
                boolean wet = false;
                for (Direction dir : Direction.values()) if (level.getFluidState(pos.relative(dir)).is(FluidTags.WATER)) wet = true;
                if (wet) { families |= 1 << coral.id(); live++; }
            }
            // At most 32 shelters are kept, but scanning continues so the other counts stay
            // complete.
            if (shelters.size() < 32 && shelter(level, pos)) shelters.add(pos.immutable());
        }
        // The box spans root minus 4 to root plus 5 on x and z, and root to root plus 5 on y,
        // which matches contains() for whole blocks.
        List<AbstractFish> fish = level.getEntitiesOfClass(AbstractFish.class,
                new AABB(root.getX() - 4, root.getY(), root.getZ() - 4, root.getX() + 5, root.getY() + 5, root.getZ() + 5),
                other -> other.isAlive() && other.isInWater() && supports(other));
        int tropical = (int) fish.stream().filter(other -> other.getType() == EntityTypes.TROPICAL_FISH).count();
        // Both lists are copied, so the survey holds no reference to the mutable shelter list.
        return new Survey(true, water, sand, gravel, rock, grass, kelp, live, families,
                List.copyOf(shelters), List.copyOf(fish), tropical);
    }

    public static boolean permits(AbstractFish fish, BlockPos pos) {
        ReefFishData data = ReefFishData.of(fish);
        // The cheap local tests run before the hooks: a missing home or keeper, another dimension,
        // a position outside the home volume, a dry position or one past the world border refuses
        // the move.
        if (data.home == null || data.keeper == null || !(fish.level() instanceof ServerLevel level)
                || !data.home.dimension().equals(level.dimension()) || !contains(data.home.pos(), pos)
                || !water(level, pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        // The fortification hooks must report ready before get() is used; the move must then pass
        // the automation check between home and target, and the keeper must hold CONTROL rights at
        // the target.
        return FortificationHooks.ready() && FortificationHooks.get().automation(level, data.home.pos(), pos)
                && TerritoryCompatibility.allows(level, pos, data.keeper, TerritoryCompatibility.Action.CONTROL);
    }

    private ReefEnvironment() {}
}
