/*
 * Checks atlas edits at a cartography table: sneak-using it with the atlas in the main hand adds the
 * filled map in the other hand as a page, an empty map takes a copy of that page, shears remove it,
 * and any other item only shows help.
 */
package dev.braritec.rpg.navigation;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test places a cartography table, keeps a fresh atlas in the main hand while sneaking, and
 * changes only the off-hand item between uses. Each step relies on the one before: the copy and
 * the removal need the page added first, so reordering them changes the results. The table and
 * sneaking are undone in finally.
 */
class AtlasWorkbenchServiceTest {
    /**
     * One block east of the x and z handed to IndustryAdmission.at below.
     */
    private static final BlockPos TABLE = new BlockPos(1251, 70, 3260);

    private static String useWith(ItemStack tool) {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.OFF_HAND, tool);
        // Fires every registered block-use callback as a main-hand click on the table's top face.
        // Its return value is ignored, and the outcome is read from the atlas and the output
        // instead.
        UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(TABLE), Direction.UP, TABLE, false));
        return TestServer.run("tick 0");
    }

    @Test
    void sneakUseAddsCopiesAndRemovesPages() {
        IndustryAdmission.at(1250, 3260, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            ItemStack atlas = new ItemStack(NavigationItems.CARTOGRAPHERS_ATLAS);
            ItemStack page = new ItemStack(Items.FILLED_MAP);
            page.set(DataComponents.MAP_ID, new MapId(1207));
            // Two blank maps, so using one for the copy leaves a count of 1.
            ItemStack blank = new ItemStack(Items.MAP, 2);
            try {
                level.setBlock(TABLE, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
                player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
                TestServer.sneak(TestServer.host().player(), true);
                // No message is checked here, and the page count shows the add.
                useWith(page);
                assertEquals(1, AtlasContents.pageCount(atlas));
                assertTrue(useWith(blank).contains("atlas.braritec_rpg.copied"));
                assertEquals(1, blank.getCount());
                // The copy arrives as the one filled map in the inventory.
                assertEquals(1, player.getInventory().countItem(Items.FILLED_MAP));
                assertTrue(useWith(new ItemStack(Items.SHEARS)).contains("atlas.braritec_rpg.removed"));
                assertEquals(0, AtlasContents.pageCount(atlas));
                // With no page left, a stick still only shows help.
                assertTrue(useWith(new ItemStack(Items.STICK)).contains("atlas.braritec_rpg.workbench_help"));
            } finally {
                TestServer.sneak(TestServer.host().player(), false);
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                level.setBlock(TABLE, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
