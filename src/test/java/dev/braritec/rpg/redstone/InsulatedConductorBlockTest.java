/*
 * Checks the redstone workshop content registered at start (one machine block and item per kind and
 * the insulated conductor) and the conductor's signal: only from its axis faces, with distance loss.
 * Placed beside a block of redstone, a run of conductors takes its power on the scheduled tick; a
 * lever there powers it once pulled; a lit redstone torch powers the blocks beside it.
 */
package dev.braritec.rpg.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class InsulatedConductorBlockTest {
    /**
     * The same id is looked up by all three tests.
     */
    private static final Identifier CONDUCTOR = Identifier.fromNamespaceAndPath("braritec_rpg", "insulated_conductor");

    @Test
    void workshopMachinesAndConductorAreRegistered() {
        // Called only to make sure the server has started and the content is registered.
        TestServer.host();
        // Each machine kind's id must resolve to a WorkshopMachineBlock and have an item; the id
        // is passed as the assertion message so a failure names the kind.
        for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
            Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", kind.id());
            assertTrue(BuiltInRegistries.BLOCK.getValue(id) instanceof WorkshopMachineBlock, kind.id());
            assertTrue(BuiltInRegistries.ITEM.containsKey(id), kind.id());
        }
        assertTrue(BuiltInRegistries.BLOCK.getValue(CONDUCTOR) instanceof InsulatedConductorBlock);
    }

    @Test
    void redstoneSourcesPowerTheConductorOnItsScheduledTick() {
        IndustryAdmission.at(1885, 1945, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            // The source is at x 1888, with near at 1887 and far at 1886, in a line along X. The
            // torch at 1883 sits apart from that line.
            BlockPos source = new BlockPos(1888, 70, 1947), near = source.west(), far = near.west(), torch = new BlockPos(1883, 70, 1947);
            // Axis X points the conductors' axis faces at the source and at each other.
            var conductor = BuiltInRegistries.BLOCK.getValue(CONDUCTOR).defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
            level.setBlock(source, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(near, conductor, Block.UPDATE_ALL);
            level.setBlock(far, conductor, Block.UPDATE_ALL);
            // One tick lets the conductors' scheduled update run.
            TestServer.run("tick 1");
            // The redstone block's 15 becomes 14 in the first conductor and 13 in the second: one
            // level lost at the source and one more per conductor.
            assertEquals(14, level.getBlockState(near).getValue(InsulatedConductorBlock.POWER));
            assertEquals(13, level.getBlockState(far).getValue(InsulatedConductorBlock.POWER));
            // An unpulled floor lever replaces the source, so after two ticks the conductor has
            // drained to 0.
            level.setBlock(source, Blocks.LEVER.defaultBlockState().setValue(LeverBlock.FACE, AttachFace.FLOOR), Block.UPDATE_ALL);
            TestServer.run("tick 2");
            assertEquals(0, level.getBlockState(near).getValue(InsulatedConductorBlock.POWER));
            // An empty-hand use on the lever pulls it, and two ticks later the near conductor is
            // back to 14.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(source), Direction.UP, source, false));
            TestServer.run("tick 2");
            assertEquals(14, level.getBlockState(near).getValue(InsulatedConductorBlock.POWER));
            // No tick is run after placing the torch, so the block east of it is powered at once.
            level.setBlock(torch, Blocks.REDSTONE_TORCH.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(level.hasNeighborSignal(torch.east()));
            // All four positions are cleared for later tests in the shared world.
            for (BlockPos pos : new BlockPos[] {source, near, far, torch}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
    }

    @Test
    void signalLeavesOnlyAlongTheAxisAndLosesStrengthWithDistance() {
        TestServer.host();
        var level = TestServer.host().server().overworld();
        // The state is never placed; it is only queried at BlockPos.ZERO with POWER 7.
        var powered = BuiltInRegistries.BLOCK.getValue(CONDUCTOR).defaultBlockState().setValue(InsulatedConductorBlock.POWER, 7);
        // With POWER 7 the state gives 7 through UP but 0 through EAST, and no direct signal in
        // any direction.
        assertEquals(7, powered.getSignal(level, BlockPos.ZERO, Direction.UP));
        assertEquals(0, powered.getSignal(level, BlockPos.ZERO, Direction.EAST));
        assertEquals(0, powered.getDirectSignal(level, BlockPos.ZERO, Direction.UP));
        // attenuate(15, 0) is 14 and attenuate(15, 3) is 12, so it gives strength minus one minus
        // distance. attenuate(2, 5) stops at 0 rather than going negative.
        assertEquals(14, InsulatedConductorBlock.attenuate(15, 0));
        assertEquals(12, InsulatedConductorBlock.attenuate(15, 3));
        assertEquals(0, InsulatedConductorBlock.attenuate(2, 5));
    }
}
