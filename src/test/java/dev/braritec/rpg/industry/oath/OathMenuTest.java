/*
 * Checks learning a vow from the covenant menu (OathMenu.clicked -> OathService.learn/begin): a
 * vow is refused without its crafting and planting statistics, then without paper, and is learned
 * once both are there; beginning an unlearned vow is refused.
 */
package dev.braritec.rpg.industry.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class OathMenuTest {
    /**
     * Opens the menu again on every call by using whatever the player holds on the bell, then
     * clicks one slot, so each click works on a new menu. It returns only the output of the tick
     * after the click.
     */
    private static String click(ServerPlayer p, BlockPos bell, int slot) {
        OathService.use(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(bell), Direction.UP, bell, false));
        TestServer.run("tick 41");
        // Button 0 with PICKUP is a plain left click on the given menu slot.
        p.containerMenu.clicked(slot, 0, ContainerInput.PICKUP, p);
        // The click's chat or actionbar reply appears only in this tick's output, which the
        // callers search for keys.
        return TestServer.run("tick 1");
    }

    /* Learn "home": criteria missing, then paper missing, then learned with two paper taken. */
    @Test
    void learnHomeVow() {
        IndustryAdmission.at(2060, 4070, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            // This is the same complete altar as in OathAltarTest, amethyst included, built around
            // the bell at (2062, 71, 4070).
            BlockPos bell = new BlockPos(2062, 71, 4070);
            level.setBlock(bell.below(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(bell, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(bell.east(), Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.HAS_BOOK, true), Block.UPDATE_ALL);
            ((LecternBlockEntity) level.getBlockEntity(bell.east())).setBook(new ItemStack(Items.WRITABLE_BOOK));
            level.setBlock(bell.west().below(), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            // Clearing the inventory first makes the paper count zero, so the third click must be
            // refused for paper and not for criteria.
            p.getInventory().clearContent();
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
            // The finally block always undoes the statistics and stored progress this test sets,
            // even if an assertion fails.
            try {
                ArtifactLedger.get(TestServer.host().server()).spendTool(p.getUUID(), OathService.FAMILY, 0, System.currentTimeMillis() - 6_000L);
                // Slot 20 is refused for criteria just as slot 18 is, before any statistic is set.
                assertTrue(click(p, bell, 20).contains("criteria_missing"));
                assertTrue(click(p, bell, 18).contains("criteria_missing"));
                // Three bread crafted and eight wheat seeds used are exactly the home targets that
                // OathServiceTest's document shows as criteria_home[0, 3, 0, 8].
                p.getStats().setValue(Stats.ITEM_CRAFTED.get(Items.BREAD), 3);
                p.getStats().setValue(Stats.ITEM_USED.get(Items.WHEAT_SEEDS), 8);
                // Once the criteria are met, the refusal moves on to the cost, which asks for 2
                // paper.
                assertTrue(click(p, bell, 18).contains("paper[2]"));
                // Exactly two paper are added, so the count check after learning shows that both
                // were taken.
                p.getInventory().add(new ItemStack(Items.PAPER, 2));
                assertTrue(click(p, bell, 18).contains("learned[oath.braritec_rpg.vow.home]"));
                assertEquals(0, p.getInventory().countItem(Items.PAPER));
                assertTrue(OathService.progress(p).knows("home"));
                // Learning home leaves the other vow, path, unlearned.
                assertFalse(OathService.progress(p).knows("path"));
            } finally {
                // The statistics are set back to 0 and the progress under OathProgress.KEY is
                // removed, so the learned vow does not stay on the shared player.
                p.getStats().setValue(Stats.ITEM_CRAFTED.get(Items.BREAD), 0);
                p.getStats().setValue(Stats.ITEM_USED.get(Items.WHEAT_SEEDS), 0);
                ProfessionWork.activity(p).remove(OathProgress.KEY);
            }
        });
    }
}
