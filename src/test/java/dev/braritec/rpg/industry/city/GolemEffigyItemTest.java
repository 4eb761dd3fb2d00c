/*
 * Checks golem effigies (GolemEffigyItem.useOn): each use on a floor summons a player-made golem and
 * uses up the effigy, until the 24-point troop budget nearby refuses the next one.
 */
package dev.braritec.rpg.industry.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GolemEffigyItemTest {
    /**
     * The effigy is put in the main hand before useOn, so the hand named in the context holds the
     * same stack that is passed in; the hit aims straight down at the top face of the floor
     * block's centre.
     */
    private static InteractionResult use(ServerPlayer player, ItemStack effigy, BlockPos floor) {
        player.setItemInHand(InteractionHand.MAIN_HAND, effigy);
        return effigy.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
    }

    /* Six cost-4 bronze golems fill the 24 points; the seventh effigy is refused and kept. */
    @Test
    void summonsUntilTroopBudget() {
        ServerPlayer player = TestServer.host().player();
        ServerLevel level = TestServer.host().server().overworld();
        for (int i = 0; i < 7; i++) {
            // Floors are three blocks apart along x, from 6000 to 6018, so each golem gets its own
            // spot.
            BlockPos floor = new BlockPos(6000 + i * 3, 70, 6000);
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack effigy = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("bronze_golem_effigy")));
            // With a 24-point budget and cost 4 per golem, uses 0 to 5 succeed (6 × 4 = 24) and
            // use 6 is refused.
            assertEquals(i < 6 ? InteractionResult.SUCCESS : InteractionResult.FAIL, use(player, effigy, floor));
            // A successful use takes the single effigy, leaving count 0, while the refused one
            // stays at 1.
            assertEquals(i < 6 ? 0 : 1, effigy.getCount());
        }
        // The box is centred on x 6009, the middle of the floors, and grown by 40 so it covers all
        // of them; only player-created golems are counted, so any other iron golems nearby are
        // left out.
        assertEquals(6, level.getEntitiesOfClass(IronGolem.class, new AABB(new BlockPos(6009, 71, 6000)).inflate(40), IronGolem::isPlayerCreated).size());
        // The refusal message reaches the output on the next tick and carries the budget of 24 and
        // the cost of 4.
        assertTrue(TestServer.run("tick 1").contains("mastery.braritec_rpg.troop_capacity[8, 24, 4]"));
        // The refused effigy is removed from the hand so it does not carry over into other tests
        // that use this shared player.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
