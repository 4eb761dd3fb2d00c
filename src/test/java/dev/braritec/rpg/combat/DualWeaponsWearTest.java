/*
 * Checks the wear of paired weapons (ItemStack.hurtAndBreak in Player.attack, through
 * DualWeapons.wearSlot): with a sword in each hand, the second swing is the off hand's, and the
 * worn-out off-hand sword that it wears breaks in the off-hand slot, as the break the player's
 * watchers are told of says.
 */
package dev.braritec.rpg.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class DualWeaponsWearTest {
    @Test
    void theOffHandSwingBreaksTheOffHandSword() {
        IndustryAdmission.at(1620, 1460, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            ItemStack main = new ItemStack(Items.IRON_SWORD);
            ItemStack off = new ItemStack(Items.IRON_SWORD);
            off.setDamageValue(off.getMaxDamage() - 1);
            player.setItemInHand(InteractionHand.MAIN_HAND, main);
            player.setItemInHand(InteractionHand.OFF_HAND, off);
            Zombie target = EntityTypes.ZOMBIE.spawn(level, new BlockPos(1622, 70, 1460), EntitySpawnReason.NATURAL);
            try {
                player.attack(target);
                assertEquals(1, main.getDamageValue());
                TestServer.run("tick 11");
                player.attack(target);
                String out = TestServer.run("tick 0");
                assertTrue(off.isEmpty());
                assertTrue(out.contains("entity event: " + LivingEntity.entityEventForEquipmentBreak(EquipmentSlot.OFFHAND)), out);
            } finally {
                target.discard();
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            }
        });
    }
}
