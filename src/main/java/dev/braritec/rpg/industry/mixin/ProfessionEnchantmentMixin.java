/*
 * Handles an enchanting-table button click. It snapshots the item and lapis count, then runs
 * vanilla. If a real enchantment change happened, it lets ProfessionBenefits decide how much of
 * the used lapis to charge and returns the rest to the lapis slot. Then it reports the enchanted
 * item.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionActions;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Refunds spared lapis and records the work when a genuine enchantment result is produced. */
@Mixin(EnchantmentMenu.class)
abstract class ProfessionEnchantmentMixin {
    /**
     * Slot 0 holds the item being enchanted and slot 1 holds the lapis.
     */
    @Shadow @Final private Container enchantSlots;

    @WrapMethod(method = "clickMenuButton")
    private boolean forest$realEnchantment(Player actor, int choice, Operation<Boolean> original) {
        ItemStack before = enchantSlots.getItem(0).copy();
        int lapisBefore = enchantSlots.getItem(1).getCount();
        boolean success = original.call(actor, choice);
        // Choices 0 to 2 are the three enchanting buttons; other button ids are ignored.
        if (success && actor instanceof ServerPlayer player && choice >= 0 && choice <= 2) {
            ItemStack after = enchantSlots.getItem(0);
            // Despite its name, lapisAdded holds the lapis the click removed, never negative.
            int lapisAdded = Math.max(0, lapisBefore - enchantSlots.getItem(1).getCount());
            // Comparing enchantments before and after rejects clicks that succeeded but changed
            // nothing on the item.
            if (!after.isEmpty() && !StudyService.enchants(before).equals(StudyService.enchants(after))) {
                // energy returns the amount to actually charge. For example, 3 used with 1 charged
                // means 2 are refunded.
                int lapisUsed = ProfessionBenefits.energy(player, Profession.ENCHANTING, lapisAdded,
                        "lapis_services");
                if (lapisAdded > lapisUsed) {
                    // If vanilla emptied the slot, a new stack is made; otherwise the remaining
                    // stack grows.
                    if (enchantSlots.getItem(1).isEmpty())
                        enchantSlots.setItem(1, new ItemStack(Items.LAPIS_LAZULI, lapisAdded - lapisUsed));
                    else enchantSlots.getItem(1).grow(lapisAdded - lapisUsed);
                }
                ProfessionActions.enchanted(player, after);
            }
        }
        return success;
    }
}
