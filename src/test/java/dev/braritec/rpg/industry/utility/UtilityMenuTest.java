/*
 * Checks the utility menu confirm button (UtilityMenu.clicked): opened from a cartography table,
 * an order needs a colony villager and a boss expedition needs a garden altar or loom router.
 */
package dev.braritec.rpg.industry.utility;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class UtilityMenuTest {
    /* Confirm (53) on the orders tab: requires_npc; on the expeditions tab (46): requires_altar. */
    @Test
    void confirmNeedsVillagerOrAltar() {
        IndustryAdmission.at(2120, 4010, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos table = new BlockPos(2122, 70, 4010);
            TestServer.host().server().overworld().setBlock(table, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            UtilityService.block(p, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            assertTrue(TestServer.run("tick 1").contains("menu: utility.braritec_rpg.title"));
            p.containerMenu.clicked(53, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("actionbar: utility.braritec_rpg.requires_npc"));
            p.containerMenu.clicked(46, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(53, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("actionbar: utility.braritec_rpg.requires_altar"));
        });
    }
}
