/*
 * Checks the lockpick (LockpickItem.useOn -> AdventureLocks.begin): outside a prepared adventure trial
 * room the pick refuses to start and says it only works there.
 */
package dev.braritec.rpg.industry.locks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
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

/**
 * Places an iron door, puts a fresh adventure lockpick in the player's main hand and calls the
 * item's useOn directly with a hit on the door's west face. The refusal is checked three ways: the
 * returned result, the actionbar message in the next tick's output, and the pick's damage staying
 * at zero.
 */
class LockpickItemTest {
    /* An ordinary iron door: FAIL with "adventure_only", the pick unworn. */
    @Test
    void refusedOutsideTrialRooms() {
        IndustryAdmission.at(1945, 1865, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos door = new BlockPos(1947, 70, 1865);
            // A default iron door set by hand is all there is here; no trial room is prepared
            // around it.
            player.level().setBlock(door, Blocks.IRON_DOOR.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack pick = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("adventure_lockpick")));
            // The player holds the very stack passed to useOn, so its damage can be read
            // afterward.
            player.setItemInHand(InteractionHand.MAIN_HAND, pick);
            assertEquals(InteractionResult.FAIL, pick.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(door), Direction.WEST, door, false))));
            // The actionbar message only shows in the output of a following tick, hence the single
            // tick.
            assertTrue(TestServer.run("tick 1").contains("actionbar: lockpicking.braritec_rpg.adventure_only"));
            // Damage 0 shows the refused attempt did not wear the pick.
            assertEquals(0, pick.getDamageValue());
        });
    }
}
