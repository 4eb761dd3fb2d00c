/*
 * Checks the drop chances MobArmorDropChanceMixin gives Mob.dropCustomDeathLoot, reached as the game
 * does when a player kills a zombie (LivingEntity.die): at a vanilla chance of 1, netherite armor keeps
 * 15% of it (so not every chestplate drops), while leather armor, the weapon in hand and a piece
 * marked "always drop" (chance above 1) all drop every time.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MobArmorDropChanceJobTest {

    @Test
    void netheriteArmorDropsLessOftenThanLeatherAndHands() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        IndustryAdmission.floor(2440, 4560);
        AABB area = new AABB(2435, 65, 4555, 2446, 75, 4566);
        int kills = 20;
        try {
            for (int i = 0; i < kills; i++) {
                Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
                zombie.setPos(2440.5, 70, 4560.5);
                zombie.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
                zombie.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
                zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
                zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
                for (EquipmentSlot slot : List.of(EquipmentSlot.CHEST, EquipmentSlot.FEET, EquipmentSlot.MAINHAND)) zombie.setDropChance(slot, 1.0F);
                zombie.setGuaranteedDrop(EquipmentSlot.HEAD);
                zombie.die(player.damageSources().playerAttack(player));
            }
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, area);
            java.util.function.ToIntFunction<Item> count = item -> (int) drops.stream().filter(e -> e.getItem().is(item)).count();
            assertEquals(kills, count.applyAsInt(Items.LEATHER_BOOTS));
            assertEquals(kills, count.applyAsInt(Items.DIAMOND_SWORD));
            assertEquals(kills, count.applyAsInt(Items.NETHERITE_HELMET));
            assertTrue(count.applyAsInt(Items.NETHERITE_CHESTPLATE) < kills);
        } finally {
            level.getEntitiesOfClass(ItemEntity.class, area).forEach(ItemEntity::discard);
        }
    }
}
