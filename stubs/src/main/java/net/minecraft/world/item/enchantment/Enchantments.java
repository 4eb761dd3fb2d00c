// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: the vanilla enchantment keys.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection");
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling");
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = key("projectile_protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> SMITE = key("smite");
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = key("bane_of_arthropods");
    public static final ResourceKey<Enchantment> KNOCKBACK = key("knockback");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> RIPTIDE = key("riptide");

    // Fills an enchantment registry with stand-in definitions for the keys above (the host calls it when it makes the registry).
    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, PROTECTION, 4);
        register(registry, FIRE_PROTECTION, 4);
        register(registry, FEATHER_FALLING, 4);
        register(registry, BLAST_PROTECTION, 4);
        register(registry, PROJECTILE_PROTECTION, 4);
        register(registry, SHARPNESS, 5);
        register(registry, SMITE, 5);
        register(registry, BANE_OF_ARTHROPODS, 5);
        register(registry, KNOCKBACK, 2);
        register(registry, EFFICIENCY, 5);
        register(registry, SILK_TOUCH, 1);
        register(registry, UNBREAKING, 3);
        register(registry, RIPTIDE, 3);
        register(registry, key("power"), 5);
        // The others the mod names by id (a curse that keeps an item on, the work grades it reads), with the game's highest levels.
        register(registry, key("binding_curse"), 1);
        register(registry, key("fire_aspect"), 2);
        register(registry, key("flame"), 1);
        register(registry, key("lure"), 3);
        register(registry, key("mending"), 1);
        register(registry, key("multishot"), 1);
        register(registry, key("quick_charge"), 3);
        register(registry, key("sweeping_edge"), 3);
        register(registry, key("respiration"), 3);
        register(registry, key("loyalty"), 3);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        if (registry.containsKey(key)) return;
        Component name = Component.translatable("enchantment." + key.identifier().getNamespace() + "." + key.identifier().getPath());
        // Every definition made here has anvil cost 1, accepts any stack and uses the cost
        // formulas of Enchantment; the game gives each enchantment its own items, costs and anvil
        // cost.
        Registry.register(registry, key, new Enchantment(name, maxLevel, 1, stack -> true));
    }

    private static ResourceKey<Enchantment> key(String id) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(id));
    }
}
