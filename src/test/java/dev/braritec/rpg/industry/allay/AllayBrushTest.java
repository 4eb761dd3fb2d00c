/*
 * Checks brushing an allay (Player.interactOn -> AllayService.interact): an allay made from the
 * vanilla allay type that likes the player, having been handed an item by them, opens its control
 * menu for the player holding a brush.
 */
package dev.braritec.rpg.industry.allay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class AllayBrushTest {
    @Test
    void brushOpensAllayMenu() {
        IndustryAdmission.at(1845, 1825, () -> {
            var player = TestServer.host().player();
            var allay = EntityTypes.ALLAY.spawn(TestServer.host().server().overworld(), new BlockPos(1847, 70, 1825), EntitySpawnReason.SPAWN_ITEM_USE);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
            player.interactOn(allay, InteractionHand.MAIN_HAND, allay.position());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
            try {
                player.interactOn(allay, InteractionHand.MAIN_HAND, allay.position());
                assertTrue(TestServer.run("tick 1").contains("menu: allay.braritec_rpg.menu"));
            } finally {
                allay.discard();
            }
        });
    }
}
