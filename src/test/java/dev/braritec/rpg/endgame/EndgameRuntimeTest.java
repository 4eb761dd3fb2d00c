/*
 * Checks the void rescue of awakened players: with a Voidward Charm a player below Y 0 is brought
 * back to the last safe block, the charm wears and a cooldown starts; without one nothing happens.
 * Also checks that a Meteor Key refuses a meteorite core outside the End.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both tests use the shared host player and undo their changes to its position, inventory,
 * progression and the placed blocks.
 */
class EndgameRuntimeTest {

    @Test
    void voidwardCharmRescuesFromTheVoid() {
        var player = TestServer.host().player();
        var level = player.level();
        Vec3 start = player.position();
        // The player's attached progression is saved here and put back at the end.
        EndProgressionData before = player.getAttached(EndProgressionAttachments.DATA);
        BlockPos safe = new BlockPos(1410, 80, 1410);
        // Stone under the safe position gives the rescue a block to stand on.
        level.setBlock(safe.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // This progression is built for the call and never attached: awakened, with the safe
        // position remembered.
        EndProgressionData progress = EndProgressionData.initial().awaken().remember(safe);
        player.getInventory().clearContent();
        player.teleportTo(1410.5, -20, 1410.5);
        // With an empty inventory, a player 20 blocks below Y 0 is not rescued.
        assertFalse(EndgameService.runtime().rescueFromVoid(player, progress));
        ItemStack charm = new ItemStack(EndgameItems.VOIDWARD_CHARM);
        player.getInventory().add(charm);
        assertTrue(EndgameService.runtime().rescueFromVoid(player, progress));
        assertEquals(safe, player.blockPosition());
        // The cleared inventory puts the charm in slot 0, and one rescue adds 1 damage to it.
        assertEquals(1, player.getInventory().getItem(0).getDamageValue());
        // The rescue cooldown ends after the current game time.
        assertTrue(EndProgressionAttachments.get(player).rescueCooldownUntil() > level.getGameTime());
        // The rescue message shows up in the host output on the next tick.
        assertTrue(TestServer.run("tick 1").contains("chat: endgame.braritec_rpg.void_rescue"));
        // Puts back the player's start position, empty inventory, saved progression and the air
        // below the safe position.
        player.teleportTo(start.x, start.y, start.z);
        player.getInventory().clearContent();
        player.setAttached(EndProgressionAttachments.DATA, before);
        level.setBlock(safe.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void meteorKeyWorksOnlyInTheEnd() {
        var player = TestServer.host().player();
        BlockPos core = new BlockPos(1412, 70, 1412);
        player.level().setBlock(core, FantasyMineralContent.METEORITE_CORE.defaultBlockState(), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.METEOR_KEY));
        var hit = new BlockHitResult(Vec3.atCenterOf(core), Direction.UP, core, false);
        // Use on the core fails outside the End.
        assertEquals(InteractionResult.FAIL, FantasyMineralContent.METEOR_KEY.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));
        // The key is not used up when it fails.
        assertEquals(1, player.getMainHandItem().getCount());
        // The wrong-dimension notice appears in the action bar on the next tick.
        assertTrue(TestServer.run("tick 1").contains("actionbar: mineral.braritec_rpg.meteor_key.wrong_dimension"));
        player.level().setBlock(core, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
