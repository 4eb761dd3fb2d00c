/*
 * Provides shared cooldown helpers. The tick length mirrors the vanilla ender pearl's use
 * cooldown, and a trident check detects Riptide.
 */
package dev.braritec.rpg.combat;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class PearlActionCooldown {
    public static final Identifier RIPTIDE = Identifier.fromNamespaceAndPath("braritec_rpg", "riptide");

    private PearlActionCooldown() {}

    public static int ticks() {
        UseCooldown vanilla = Items.ENDER_PEARL.components().get(DataComponents.USE_COOLDOWN);
        // Falls back to 20 ticks when the pearl has no cooldown component, and never returns less
        // than 1 tick.
        return vanilla == null ? 20 : Math.max(1, vanilla.ticks());
    }

    public static boolean isRiptide(ItemStack stack) {
        if (!stack.is(Items.TRIDENT)) return false;
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY);
        // Only a trident with a Riptide level above zero counts. A stack without enchantments
        // yields the empty set and returns false.
        return enchantments.keySet().stream()
                .anyMatch(holder -> holder.is(Enchantments.RIPTIDE) && enchantments.getLevel(holder) > 0);
    }
}
