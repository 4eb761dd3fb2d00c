// Stand-in for Minecraft's net.minecraft.tags.EnchantmentTags: enchantment tag keys, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * Declares only three enchantment tags, where the game's class has many more.
 */
public class EnchantmentTags {
    public static final TagKey<net.minecraft.world.item.enchantment.Enchantment> CURSE = create("curse");
    public static final TagKey<net.minecraft.world.item.enchantment.Enchantment> IN_ENCHANTING_TABLE = create("in_enchanting_table");
    public static final TagKey<net.minecraft.world.item.enchantment.Enchantment> TREASURE = create("treasure");

    private static TagKey<net.minecraft.world.item.enchantment.Enchantment> create(String id) {
        return TagKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(id));
    }
}
