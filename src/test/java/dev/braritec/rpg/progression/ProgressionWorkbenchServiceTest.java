/*
 * Checks the talent workbench at a fletching table: using the table opens the workbench screen,
 * buying an attribute spends a point, and a respec is refused without its lapis and level cost,
 * then resets the points and takes the cost.
 */
package dev.braritec.rpg.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.network.OpenProgressionWorkbenchPayload;
import dev.braritec.rpg.network.ProgressionWorkbenchAction;
import dev.braritec.rpg.network.ProgressionWorkbenchRequestPayload;
import dev.braritec.rpg.specialization.PlayerSpecializationAttachments;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ProgressionWorkbenchServiceTest {
    /**
     * The table is placed at a fixed spot far from other tests and turned back into air in the
     * finally block.
     */
    private static final BlockPos TABLE = new BlockPos(1300, 100, 1300);

    @Test
    void tableOpensTheWorkbenchAndActionsSpendPointsAndPayForRespec() {
        var player = TestServer.host().player();
        var level = player.level();
        var saved = player.position();
        var progression = PlayerProgressionAttachments.getOrCreate(player);
        var path = PlayerSpecializationAttachments.getOrCreate(player);
        // Position, progression, path and experience levels are all saved first, because the test
        // changes each one.
        int levels = player.experienceLevel;
        try {
            level.setBlock(TABLE, Blocks.FLETCHING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            // The player stands at the centre of the block just east of the table, so the later
            // requests come from beside it.
            player.teleportTo(TABLE.getX() + 1.5, TABLE.getY(), TABLE.getZ() + 0.5);
            // The Fabric use-block event is called directly, like a main-hand right click on the
            // table's top face, so the mod's listener answers it.
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(TABLE), Direction.UP, TABLE, false));
            // The payloads recorded as sent to the player must include the one that opens the
            // workbench screen.
            assertTrue(ServerPlayNetworking.sent(player).stream().anyMatch(payload -> payload instanceof OpenProgressionWorkbenchPayload));
            // Level 20 gives 2 points here: one buy leaves 1, and the respec later returns both.
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, PlayerProgressionData.initial().observeVanillaLevel(20));
            // Each request carries the table's position and the action chosen on the screen.
            ProgressionWorkbenchService.handle(player, new ProgressionWorkbenchRequestPayload(TABLE, ProgressionWorkbenchAction.SPEND_STRENGTH));
            assertEquals(1, PlayerProgressionAttachments.get(player).primaryAttributes().strength());
            assertEquals(1, PlayerProgressionAttachments.get(player).availableAttributePoints());
            player.getInventory().clearContent();
            // With no lapis and 5 levels, the respec below is refused, so strength stays at 1.
            player.experienceLevel = 5;
            ProgressionWorkbenchService.handle(player, new ProgressionWorkbenchRequestPayload(TABLE, ProgressionWorkbenchAction.RESPEC));
            assertEquals(1, PlayerProgressionAttachments.get(player).primaryAttributes().strength());
            // After paying, 1 of these 4 lapis and 2 of the 5 levels are left, so a respec costs 3
            // lapis and 3 levels.
            player.getInventory().add(new ItemStack(Items.LAPIS_LAZULI, 4));
            ProgressionWorkbenchService.handle(player, new ProgressionWorkbenchRequestPayload(TABLE, ProgressionWorkbenchAction.RESPEC));
            assertEquals(0, PlayerProgressionAttachments.get(player).primaryAttributes().strength());
            // The respec resets strength to 0 and returns the spent point, so both points are
            // spendable again.
            assertEquals(2, PlayerProgressionAttachments.get(player).availableAttributePoints());
            assertEquals(1, player.getInventory().countItem(Items.LAPIS_LAZULI));
            assertEquals(2, player.experienceLevel);
        } finally {
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, progression);
            PlayerSpecializationAttachments.set(player, path);
            player.experienceLevel = levels;
            // Clearing the inventory removes the lapis left over from the respec.
            player.getInventory().clearContent();
            level.setBlock(TABLE, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.teleportTo(saved.x, saved.y, saved.z);
            // A final tick runs with every saved value back in place.
            TestServer.run("tick 1");
        }
    }
}
