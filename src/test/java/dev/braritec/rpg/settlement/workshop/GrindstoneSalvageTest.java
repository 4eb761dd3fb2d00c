/*
 * Checks the grindstone salvage mode (GrindstoneMenu with GrindstoneRecoveryMixin): with button 51
 * pressed, a vanilla iron chestplate worn to half its own durability quotes one iron ingot.
 */
package dev.braritec.rpg.settlement.workshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class GrindstoneSalvageTest {
    @Test
    void halfWornChestplateSalvagesAnIngot() {
        IndustryAdmission.at(2420, 4170, () -> {
            var player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos grindstone = new BlockPos(2421, 70, 4170);
            player.openMenu(new SimpleMenuProvider((id, inventory, who) -> new GrindstoneMenu(id, inventory, ContainerLevelAccess.create(level, grindstone)), Component.translatable("container.grindstone_title")));
            var menu = player.containerMenu;
            assertTrue(menu.clickMenuButton(player, 51));
            ItemStack worn = new ItemStack(Items.IRON_CHESTPLATE);
            worn.setDamageValue(worn.getMaxDamage() / 2);
            menu.getSlot(0).set(worn);
            assertEquals(Items.IRON_INGOT, menu.getSlot(2).getItem().getItem());
        });
    }
}
