/*
 * Checks the dragon egg study (DraconicStudy.use/journal): field notes are refused before an egg is
 * studied, a book on a dragon egg begins the study, opens the workshop (DraconicMenu.clicked: phases
 * locked in order, a phase needs its incubator ring) and puts the egg in the journal, and a chorus
 * field note outside the End is then refused as not valid.
 */
package dev.braritec.rpg.industry.draconic;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DraconicStudyTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    /* Chorus first: "egg_first"; book on egg: workshop and journal egg, phase 1 "locked", phase 0 needs its ring; chorus in the overworld: "field_need.0". */
    void eggBeginsStudyBeforeFieldNotes() {
        IndustryAdmission.at(1855, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos egg = new BlockPos(1856, 70, 3805);
            BlockPos chorus = new BlockPos(1854, 70, 3805);
            level.setBlock(egg, Blocks.DRAGON_EGG.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(chorus, Blocks.CHORUS_PLANT.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(Printed.text(DraconicStudy.journal(player)).endsWith("draconic.braritec_rpg.egg_first"));
            assertEquals(InteractionResult.SUCCESS, DraconicStudy.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(chorus)));
            assertTrue(TestServer.run("tick 1").contains("chat: draconic.braritec_rpg.egg_first"));
            assertNull(DraconicStudy.use(player, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit(egg)));
            assertEquals(InteractionResult.SUCCESS, DraconicStudy.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(egg)));
            assertTrue(TestServer.run("tick 1").contains("menu: draconic.braritec_rpg.workshop"));
            assertTrue(Printed.text(DraconicStudy.journal(player)).contains("draconic.braritec_rpg.last_egg[1856, 70, 3805,"));
            player.containerMenu.clicked(12, 0, ContainerInput.PICKUP, player);
            assertTrue(TestServer.run("tick 1").contains("draconic.braritec_rpg.locked"));
            player.containerMenu.clicked(10, 0, ContainerInput.PICKUP, player);
            assertTrue(TestServer.run("tick 1").contains("draconic.braritec_rpg.pattern[block.minecraft.end_stone_bricks]"));
            player.closeContainer();
            DraconicStudy.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(chorus));
            assertTrue(TestServer.run("tick 1").contains("chat: draconic.braritec_rpg.field_need.0"));
            assertNull(DraconicStudy.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(chorus.below())));
        });
    }
}
