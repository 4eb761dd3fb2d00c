/*
 * Checks the heraldry journal and workshop entry (HeraldryService.journal/use): a fresh journal
 * counts 0 of 18 designs and lists each design as missing, and clicks the workshop does not handle
 * are passed on, and a book on a loom opens the workshop with its gold-trimmed armour preview.
 */
package dev.braritec.rpg.industry.heraldry;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;

class HeraldryServiceTest {
    @Test
    /* Progress 0 of 18 with all 18 designs missing. */
    void freshJournalListsMissingDesigns() {
        String journal = Printed.text(HeraldryService.journal(TestServer.host().player()));
        assertTrue(journal.contains("heraldry.braritec_rpg.progress[0, 18]"));
        assertEquals(18, journal.split("heraldry.braritec_rpg.missing", -1).length - 1);
        assertTrue(journal.contains("trim_pattern.minecraft.spire · heraldry.braritec_rpg.culture.8"));
    }

    @Test
    /* A loom with a stick, a cartography table with a plain book, or an off-hand book: not handled. */
    void unhandledClicksPass() {
        IndustryAdmission.at(1915, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos loom = new BlockPos(1916, 70, 3805);
            BlockPos table = new BlockPos(1914, 70, 3805);
            level.setBlock(loom, Blocks.LOOM.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(table, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            assertNull(HeraldryService.use(player, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(loom), Direction.UP, loom, false)));
            assertNull(HeraldryService.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false)));
            assertNull(HeraldryService.use(player, new ItemStack(Items.BOOK), InteractionHand.OFF_HAND, new BlockHitResult(Vec3.atCenterOf(loom), Direction.UP, loom, false)));
        });
    }

    @Test
    /* A book on a loom opens the workshop; its armour preview carries the default gold trim. */
    void workshopPreviewsGoldTrim() {
        IndustryAdmission.at(1915, 3825, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos loom = new BlockPos(1916, 70, 3825);
            TestServer.host().server().overworld().setBlock(loom, Blocks.LOOM.defaultBlockState(), Block.UPDATE_ALL);
            HeraldryService.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(loom), Direction.UP, loom, false));
            assertTrue(TestServer.run("tick 1").contains("menu: heraldry.braritec_rpg.workshop"));
            var trim = player.containerMenu.getSlot(6).getItem().get(DataComponents.TRIM);
            assertTrue(trim.material().is(Identifier.withDefaultNamespace("gold")));
        });
    }
}
