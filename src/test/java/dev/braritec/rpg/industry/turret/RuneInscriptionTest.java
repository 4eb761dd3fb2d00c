/*
 * Checks rune inscription at an enchanting table (RuneInscription.open, RuneMenu confirm): a plain
 * book opens the inscription menu, whose confirm button refuses a player without the echo
 * research; a written book opens nothing.
 */
package dev.braritec.rpg.industry.turret;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class RuneInscriptionTest {
    /* Menu opens for a plain book; confirm answers "research"; a written book is ignored. */
    @Test
    void plainBookOpensInscription() {
        IndustryAdmission.at(2020, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos table = new BlockPos(2022, 70, 4050);
            TestServer.host().server().overworld().setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WRITTEN_BOOK));
            RuneInscription.open(p, table);
            assertFalse(TestServer.run("tick 1").contains("menu:"));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
            RuneInscription.open(p, table);
            assertTrue(TestServer.run("tick 1").contains("menu: turret.braritec_rpg.inscription"));
            p.containerMenu.clicked(20, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("actionbar: turret.braritec_rpg.research"));
        });
    }
}
