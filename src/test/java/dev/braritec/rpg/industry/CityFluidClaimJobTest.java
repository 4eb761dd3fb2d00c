/*
 * Checks that CityFluidMixin refuses fluid flow across a beacon claim border
 * (FluidProtectionService.allowsFlow): water spreading between two unclaimed blocks arrives, water
 * spreading from outside a claim into its edge block does not.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.BeaconProtectionAreaRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CityFluidClaimJobTest {
    /** Water spreads from the block east of the target into the target (FlowingFluid.spreadTo). */
    private static void spreadWest(ServerLevel level, BlockPos to) {
        try {
            Method spreadTo = FlowingFluid.class.getDeclaredMethod("spreadTo", LevelAccessor.class, BlockPos.class,
                    BlockState.class, Direction.class, FluidState.class);
            spreadTo.setAccessible(true);
            spreadTo.invoke(Fluids.WATER, level, to, level.getBlockState(to), Direction.WEST, Fluids.WATER.getFlowing(7, false));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    void waterDoesNotFlowIntoAClaim() {
        IndustryAdmission.at(5230, 5230, () -> {
            ServerPlayer owner = TestServer.host().player();
            ServerLevel level = owner.level();
            float yaw = owner.getYRot(), pitch = owner.getXRot();
            owner.setYRot(0);
            owner.setXRot(0);
            BlockPos beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                level.setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), 3);
            TestServer.run("tick 1");
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            String claimed = TestServer.run("/faro reclamar");
            assertTrue(claimed.contains("claim.claimed"), claimed);
            int r = BeaconProtectionAreaRules.positiveRadius(BeaconClaimService.activeClaim(level, beacon).areaSize());
            BlockPos edge = beacon.offset(r, 0, 0);
            try {
                spreadWest(level, edge.east());
                assertTrue(level.getBlockState(edge.east()).is(Blocks.WATER));
                spreadWest(level, edge);
                assertTrue(level.getBlockState(edge).isAir());
            } finally {
                level.setBlock(edge.east(), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(edge, Blocks.AIR.defaultBlockState(), 3);
                String abandoned = TestServer.run("/faro abandonar confirmar");
                owner.setYRot(yaw);
                owner.setXRot(pitch);
                assertTrue(abandoned.contains("claim.abandoned"), abandoned);
            }
        });
    }
}
