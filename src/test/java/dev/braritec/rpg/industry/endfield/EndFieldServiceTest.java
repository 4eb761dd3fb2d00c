/*
 * Checks End field research entry points (EndFieldService.block/journal): outside the End, even with
 * a compass in the off hand, a spyglass on a chorus flower is passed on, and a fresh journal shows
 * no progress, the plants step next and no destination.
 */
package dev.braritec.rpg.industry.endfield;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

class EndFieldServiceTest {
    @Test
    /* Overworld chorus flower with compass and spyglass: not handled; the journal lists the fresh sections. */
    void onlyInTheEnd() {
        IndustryAdmission.at(1905, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos flower = new BlockPos(1906, 70, 3805);
            TestServer.host().server().overworld().setBlock(flower, Blocks.CHORUS_FLOWER.defaultBlockState(), Block.UPDATE_ALL);
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COMPASS));
            assertNull(EndFieldService.block(player, new ItemStack(Items.SPYGLASS), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(flower), Direction.UP, flower, false)));
            assertEquals("endfield.braritec_rpg.title\nendfield.braritec_rpg.progress[0, 0, 0]\nendfield.braritec_rpg.next.plants\n"
                    + "endfield.braritec_rpg.controls\nendfield.braritec_rpg.no_destination\nendfield.braritec_rpg.privacy",
                    Printed.text(EndFieldService.journal(player)));
        });
    }
}
