/*
 * Checks a pale decor shrine as a study station (PaleService.block, PaleMenu.clicked): sneaking
 * with a book opens the pale station menu, whose craft and ceremony buttons are refused before any
 * research; sneaking with a brush cycles the shrine's form among the unlocked designs (only the
 * first without ceremonies); a plain click is passed on.
 */
package dev.braritec.rpg.industry.pale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PaleShrineTest {
    /* Plain book: null; sneak book: menu, craft locked, ceremony needs research; sneak brush: form 0 kept. */
    @Test
    void shrineOpensStationAndCyclesForm() {
        IndustryAdmission.at(2140, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos shrine = new BlockPos(2142, 70, 4050);
            level.setBlock(shrine, BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("fairy_sanctuary")).defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(shrine), Direction.UP, shrine, false);
            ItemStack book = new ItemStack(Items.BOOK);
            assertNull(PaleService.block(p, book, InteractionHand.MAIN_HAND, hit));
            TestServer.sneak(p, true);
            try {
                assertEquals(InteractionResult.SUCCESS, PaleService.block(p, book, InteractionHand.MAIN_HAND, hit));
                assertTrue(TestServer.run("tick 1").contains("menu: pale.braritec_rpg.title"));
                p.containerMenu.clicked(36, 0, ContainerInput.PICKUP, p);
                p.containerMenu.clicked(29, 0, ContainerInput.PICKUP, p);
                String out = TestServer.run("tick 1");
                assertTrue(out.contains("chat: pale.braritec_rpg.craft_locked") && out.contains("chat: pale.braritec_rpg.need_research"), out);
                p.closeContainer();
                assertEquals(InteractionResult.SUCCESS, PaleService.block(p, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit));
                assertTrue(TestServer.run("tick 1").contains("chat: pale.braritec_rpg.form[pale.braritec_rpg.form.0]"));
            } finally {
                TestServer.sneak(p, false);
                PaleService.cancel(p);
            }
        });
    }
}
