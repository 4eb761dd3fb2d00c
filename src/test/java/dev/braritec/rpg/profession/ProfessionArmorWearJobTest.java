/*
 * Checks the productive wear ProfessionArmorWearMixin records through LivingEntity.doHurtEquipment, as
 * a hit on the player wears its armour: a zombie's hit wears the worn chestplate, and the chestplate
 * carries that wear as productive.
 */
package dev.braritec.rpg.profession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ProfessionArmorWearJobTest {
    @Test
    void aMonsterHitWearsTheArmourProductively() {
        IndustryAdmission.at(2340, 4700, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            ItemStack chestplate = new ItemStack(Items.IRON_CHESTPLATE);
            player.setItemSlot(EquipmentSlot.CHEST, chestplate);
            Zombie zombie = EntityTypes.ZOMBIE.spawn(level, new BlockPos(2341, 70, 4700), EntitySpawnReason.NATURAL);
            float health = player.getHealth();
            try {
                assertTrue(zombie.doHurtTarget(level, player));
                assertTrue(chestplate.getDamageValue() > 0);
                assertEquals(chestplate.getDamageValue(), chestplate.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("forest_profession_productive_wear", 0));
            } finally {
                zombie.discard();
                player.setHealth(health);
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            }
        });
    }
}
