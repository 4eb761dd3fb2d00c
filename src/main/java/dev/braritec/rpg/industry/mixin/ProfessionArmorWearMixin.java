/*
 * Tracks armour damage a player takes from hostile mobs and reports it as productive wear. Before
 * the original doHurtEquipment runs, the handler copies the item in each affected slot. Afterwards
 * it reports each slot's damage increase to ProfessionActions. Both steps are skipped unless the
 * attacker is an Enemy without the farmed tag and the player is valid.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.ProfessionActions;
import dev.braritec.rpg.profession.ProfessionWork;

import java.util.EnumMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/** Reports armour wear taken from hostile, non-farmed mobs as productive wear. */
@Mixin(LivingEntity.class)
abstract class ProfessionArmorWearMixin {
    @WrapMethod(method = "doHurtEquipment")
    private void forest$legitimateWear(DamageSource source, float amount, EquipmentSlot[] slots,
            Operation<Void> original) {
        LivingEntity wearer = (LivingEntity) (Object) this;
        // The farmed tag excludes mobs marked by other profession code, so farms cannot generate
        // wear credit.
        boolean groundedRevenge = wearer instanceof ServerPlayer player && !ProfessionWork.invalid(player)
                && source.getEntity() instanceof Enemy
                && !source.getEntity().entityTags().contains("forest_profession_farmed");
        EnumMap<EquipmentSlot, ItemStack> before = new EnumMap<>(EquipmentSlot.class);
        if (groundedRevenge) {
            // Copies are needed because the original damages the stacks in place.
            for (EquipmentSlot slot : slots) before.put(slot, wearer.getItemBySlot(slot).copy());
        }
        original.call(source, amount, slots);
        if (groundedRevenge) {
            for (EquipmentSlot slot : slots) {
                ItemStack old = before.get(slot);
                ItemStack current = wearer.getItemBySlot(slot);
                // Skips slots whose item broke or was swapped. For a match, damage going from 10
                // to 13 reports 3, and a decrease is clamped to 0.
                if (ItemStack.isSameItem(old, current))
                    ProfessionActions.productiveWear(current,
                            Math.max(0, current.getDamageValue() - old.getDamageValue()));
            }
        }
    }
}
