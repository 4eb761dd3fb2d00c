/*
 * Checks the ritual trigger and menu (RitualService.use -> RitualMenu.clicked -> join): a sneaking
 * book use on a Spell Forge with a book lectern focus opens the ritual menu, whose join button
 * refuses a player who has not learned the ritual; without sneaking the click is passed on.
 */
package dev.braritec.rpg.industry.ritual;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Each step runs on the shared host player, so the finally block has to undo the sneak and the
 * ritual membership before later tests use that player.
 */
class RitualMenuTest {
    /* Standing: null; sneaking: menu; join: refused with the knowledge notice. */
    @Test
    void sneakBookOpensRitualMenu() {
        // The forge is placed two blocks north of the spot passed to IndustryAdmission.at, and all
        // block and player work happens inside its callback.
        IndustryAdmission.at(2100, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos forge = new BlockPos(2100, 70, 4032);
            level.setBlock(forge, BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("spell_forge")).defaultBlockState(), Block.UPDATE_ALL);
            // The lectern is two blocks east of the forge, the focus distance that
            // RitualStation.find accepts. It only counts once a book is set on it.
            level.setBlock(forge.east(2), Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            ((LecternBlockEntity) level.getBlockEntity(forge.east(2))).setBook(new ItemStack(Items.WRITABLE_BOOK));
            // The hit targets the lectern rather than the forge, so the use has to resolve the
            // circle through its focus.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(forge.east(2)), Direction.UP, forge.east(2), false);
            ItemStack book = new ItemStack(Items.BOOK);
            p.setItemInHand(InteractionHand.MAIN_HAND, book);
            // Without sneaking, use returns null, which hands the click on to the other handlers.
            assertNull(RitualService.use(p, level, book, InteractionHand.MAIN_HAND, hit));
            TestServer.sneak(p, true);
            try {
                assertEquals(InteractionResult.SUCCESS, RitualService.use(p, level, book, InteractionHand.MAIN_HAND, hit));
                // The menu-open line only appears in the output after a server tick.
                assertTrue(TestServer.run("tick 1").contains("menu: ritual.braritec_rpg."));
                // Slot 18 is the join button. This player has not learned the ritual, so the join
                // is refused with the knowledge notice.
                p.containerMenu.clicked(18, 0, ContainerInput.PICKUP, p);
                assertTrue(TestServer.run("tick 1").contains("actionbar: ritual.braritec_rpg.knowledge"));
            } finally {
                TestServer.sneak(p, false);
                // Leaving clears any ritual state this run left behind.
                RitualService.leave(p);
            }
        });
    }
}
