/*
 * Checks the electric inspector on blocks (ElectricInspector.handles/useOn): redstone wire is
 * handled and a plain click prints its chain readout and reports the wire unbound, while stone is
 * passed on to normal use.
 */
package dev.braritec.rpg.industry.electric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ElectricInspectorTest {
    @Test
    /* Wire: handled, chain readout in chat and "unbound" for a wire with no node; stone: not handled, PASS. */
    void inspectsWireOnly() {
        IndustryAdmission.at(1825, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos wire = new BlockPos(1826, 70, 3845);
            TestServer.host().server().overworld().setBlock(wire, Blocks.REDSTONE_WIRE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack inspector = new ItemStack(BuiltInRegistries.ITEM.getValue(ElectricCatalog.id("inspector")));
            player.setItemInHand(InteractionHand.MAIN_HAND, inspector);
            assertTrue(ElectricInspector.handles(Blocks.REDSTONE_WIRE.defaultBlockState()));
            assertFalse(ElectricInspector.handles(Blocks.STONE.defaultBlockState()));
            assertEquals(InteractionResult.PASS, inspector.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(wire.below()), Direction.UP, wire.below(), false))));
            assertEquals(InteractionResult.SUCCESS, inspector.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(wire), Direction.UP, wire, false))));
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: paths.braritec_rpg.chain.title"));
            assertTrue(out.contains("actionbar: redstone.braritec_rpg.unbound"));
        });
    }
}
