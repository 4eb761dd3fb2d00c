/*
 * Checks scroll inscription at a cartography table (ScrollInscription.open): a held item that is
 * not an engraved resonance weapon gets the knowledge notice and no menu.
 */
package dev.braritec.rpg.industry.spell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ScrollInscriptionTest {
    /* A plain book at the table: knowledge notice, no scroll menu. */
    @Test
    void refusesWithoutEngravedWeapon() {
        IndustryAdmission.at(2020, 4090, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos table = new BlockPos(2022, 70, 4090);
            TestServer.host().server().overworld().setBlock(table, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
            ScrollInscription.open(p, table, InteractionHand.MAIN_HAND);
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("actionbar: scroll.braritec_rpg.knowledge"), out);
            assertFalse(out.contains("menu:"));
        });
    }
}
