// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.PiglinAi: piglin brain rules the mod asks about.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

/**
 * True when any armour slot holds its golden piece.
 */
public final class PiglinAi {
    private PiglinAi() {
    }

    public static boolean isWearingSafeArmor(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET) || entity.getItemBySlot(EquipmentSlot.CHEST).is(Items.GOLDEN_CHESTPLATE)
            || entity.getItemBySlot(EquipmentSlot.LEGS).is(Items.GOLDEN_LEGGINGS) || entity.getItemBySlot(EquipmentSlot.FEET).is(Items.GOLDEN_BOOTS);
    }
}
