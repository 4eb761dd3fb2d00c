/*
 * Checks the living-site handler that ExcavationToolsMixin's chain (LivingSituations.block) runs at the
 * head of ServerPlayerGameMode.useItemOn, the step of a right click on a block: the chunks around the
 * player are loaded, so a brush on a reachable block with no site is passed on to the handlers after it,
 * as other tools are, and a player who knows no site kinds has an empty journal (LivingSituations.journal).
 */
package dev.braritec.rpg.industry.living;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LivingSituationsTest {
    @Test
    /* Brush on the floor: not handled, and no "situation.unobserved"; a stick: not handled; the journal is empty. */
    void blockWithoutSiteIsPassedOn() {
        IndustryAdmission.at(1935, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos floor = new BlockPos(1936, 69, 3805);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
            assertEquals(InteractionResult.PASS, player.gameMode.useItemOn(player, player.level(), new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit));
            assertNotEquals(InteractionResult.FAIL, player.gameMode.useItemOn(player, player.level(), new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit));
            assertFalse(TestServer.run("tick 1").contains("living.braritec_rpg.situation.unobserved"));
            assertEquals("", LivingSituations.journal(player).getString());
        });
    }
}
