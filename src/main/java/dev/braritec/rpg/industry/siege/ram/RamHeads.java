/*
 * Defines three ram head kinds, each with the highest fortification tier it may breach and a
 * repair ingredient id, and builds their items with 96 durability, repairable through a tag
 * derived from the head id. of recognizes a stack as a usable head of one kind. worn returns a
 * copy with one more point of damage, emptied once the damage reaches the limit.
 */
package dev.braritec.rpg.industry.siege.ram;

import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum RamHeads {
    IRON("ram_head_iron", FortificationTier.IRON, "minecraft:iron_ingot"),
    NETHERITE("ram_head_netherite", FortificationTier.NETHERITE, "minecraft:netherite_ingot"),
    RESONANT("ram_head_resonant", FortificationTier.RESONANT_OBSIDIAN, "braritec_rpg:starsteel_ingot");
    public static final int DURABILITY = 96;
    public final String id;
    public final String repair;
    public final FortificationTier maximum;
    RamHeads(String id, FortificationTier maximum, String repair) {
        this.id = id; this.maximum = maximum; this.repair = repair;
    }
    public Item item() { return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id)); }

    public Item create() {
        return new Item(new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, IndustryCatalog.id(id)))
                .durability(DURABILITY).repairable(TagKey.create(Registries.ITEM,
                        IndustryCatalog.id(id + "_repair"))));
    }

    public static RamHeads of(ItemStack stack) {
        // A head must be a single item with damage from 0 to 95, a max damage of exactly 96 and no
        // unbreakable component; any other stack of the item is not treated as a head.
        if (stack.isEmpty() || stack.getCount() != 1 || stack.getDamageValue() < 0
                || stack.getDamageValue() >= DURABILITY
                || stack.getOrDefault(DataComponents.MAX_DAMAGE, 0) != DURABILITY
                || stack.has(DataComponents.UNBREAKABLE)) return null;
        for (var kind : values()) if (stack.is(kind.item())) return kind;
        return null;
    }

    public static ItemStack worn(ItemStack before) {
        if (of(before) == null) throw new IllegalArgumentException("Invalid ram head");
        var after = before.copy();
        after.setDamageValue(after.getDamageValue() + 1);
        // Example: damage 95 becomes 96, which equals DURABILITY, so the returned copy shrinks to
        // empty; the stack passed in is left unmodified.
        if (after.getDamageValue() >= DURABILITY) after.shrink(1);
        return after;
    }

    public boolean accepts(FortificationTier tier) {
        // Compares declaration order, so a head accepts its maximum tier and every tier declared
        // before it in FortificationTier.
        return tier.ordinal() <= maximum.ordinal();
    }
}
