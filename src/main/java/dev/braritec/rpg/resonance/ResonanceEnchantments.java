/*
 * Reads the level of this mod's resonance enchantment on a weapon stack, looking the enchantment
 * up in the world's registry on every call.
 */
package dev.braritec.rpg.resonance;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

public final class ResonanceEnchantments {
    public static final ResourceKey<Enchantment> RESONANCE = ResourceKey.create(Registries.ENCHANTMENT,
            Identifier.fromNamespaceAndPath("braritec_rpg", "resonance"));
    private ResonanceEnchantments() {}

    /**
     * Returns 0 when the enchantment is missing from the registry or absent from the stack. It
     * throws only if the enchantment registry itself cannot be found.
     */
    public static int level(Level level, ItemStack weapon) {
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(RESONANCE)
                .map(ref -> EnchantmentHelper.getItemEnchantmentLevel(ref, weapon)).orElse(0);
    }
}
