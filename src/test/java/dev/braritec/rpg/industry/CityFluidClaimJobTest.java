/*
 * Checks that CityFluidMixin refuses fluid flow across a beacon claim border
 * (FluidProtectionService.allowsFlow): a water source just outside a claim spreads on its scheduled
 * fluid tick (FlowingFluid.spreadTo) into the unclaimed block beside it, but not into the claim's edge.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.BeaconProtectionAreaRules;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CityFluidClaimJobTest {
    @Test
    void waterDoesNotFlowIntoAClaim() {
        IndustryAdmission.at(5230, 5230, () -> {
            ServerPlayer owner = TestServer.host().player();
            ServerLevel level = owner.level();
            // The rotation is zeroed for the claim and put back in finally, before the abandon
            // check can fail.
            float yaw = owner.getYRot(), pitch = owner.getXRot();
            owner.setYRot(0);
            owner.setXRot(0);
            // The beacon goes three blocks south (positive z) of the block holding the player's
            // eyes.
            BlockPos beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
            // The 3x3 iron layer under the beacon is the base a vanilla beacon needs to become
            // active.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                level.setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            TestServer.run("tick 1");
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            String claimed = TestServer.run("/faro reclamar");
            assertTrue(claimed.contains("claim.claimed"), claimed);
            // r is the claim's radius from the beacon, so edge is the claim's easternmost block on
            // this row and source, one block further east, lies just outside.
            int r = BeaconProtectionAreaRules.positiveRadius(BeaconClaimService.activeClaim(level, beacon).areaSize());
            BlockPos edge = beacon.offset(r, 0, 0);
            BlockPos source = edge.east();
            // Stone floors under edge, source and the block east of source, plus walls north and
            // south of source, leave the water two ways out: west into the claim's edge or east
            // into open ground.
            BlockPos[] walls = {edge.below(), source.below(), source.east().below(), source.north(), source.south()};
            try {
                for (BlockPos wall : walls) level.setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(source, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                // Six ticks cover water's five-tick flow delay, so exactly one spread happens.
                TestServer.run("tick 6");
                // The water spreads east, showing the flow runs, while edge stays air because the
                // claim refuses it.
                assertTrue(level.getFluidState(source.east()).is(Fluids.FLOWING_WATER));
                assertTrue(level.getBlockState(edge).isAir());
            } finally {
                // The water blocks and stone walls are removed in finally so later tests start
                // clean.
                for (BlockPos pos : new BlockPos[] {source, source.east(), edge}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                for (BlockPos wall : walls) level.setBlock(wall, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // The claim is abandoned even when the flow checks fail.
                String abandoned = TestServer.run("/faro abandonar confirmar");
                owner.setYRot(yaw);
                owner.setXRot(pitch);
                assertTrue(abandoned.contains("claim.abandoned"), abandoned);
            }
        });
    }
}
