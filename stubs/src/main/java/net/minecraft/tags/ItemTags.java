// Stand-in for Minecraft's net.minecraft.tags.ItemTags: item tag keys, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * Declares only the item tags listed here, a small part of the game's ItemTags. Any other tag is
 * absent from this stub, though the real class has it. Each key uses the default namespace, as in
 * the game.
 */
public class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> ARROWS = create("arrows");
    public static final TagKey<net.minecraft.world.item.Item> AXES = create("axes");
    public static final TagKey<net.minecraft.world.item.Item> BEACON_PAYMENT_ITEMS = create("beacon_payment_items");
    public static final TagKey<net.minecraft.world.item.Item> BEDS = create("beds");
    public static final TagKey<net.minecraft.world.item.Item> BOW_ENCHANTABLE = create("bow_enchantable");
    public static final TagKey<net.minecraft.world.item.Item> CROSSBOW_ENCHANTABLE = create("crossbow_enchantable");
    public static final TagKey<net.minecraft.world.item.Item> DECORATED_POT_SHERDS = create("decorated_pot_sherds");
    public static final TagKey<net.minecraft.world.item.Item> FISHES = create("fishes");
    public static final TagKey<net.minecraft.world.item.Item> HOES = create("hoes");
    public static final TagKey<net.minecraft.world.item.Item> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.item.Item> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.item.Item> MEAT = create("meat");
    public static final TagKey<net.minecraft.world.item.Item> PICKAXES = create("pickaxes");
    public static final TagKey<net.minecraft.world.item.Item> PIGLIN_LOVED = create("piglin_loved");
    public static final TagKey<net.minecraft.world.item.Item> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.item.Item> REPAIRS_CHAIN_ARMOR = create("repairs_chain_armor");
    public static final TagKey<net.minecraft.world.item.Item> REPAIRS_COPPER_ARMOR = create("repairs_copper_armor");
    public static final TagKey<net.minecraft.world.item.Item> REPAIRS_DIAMOND_ARMOR = create("repairs_diamond_armor");
    public static final TagKey<net.minecraft.world.item.Item> REPAIRS_GOLD_ARMOR = create("repairs_gold_armor");
    public static final TagKey<net.minecraft.world.item.Item> REPAIRS_IRON_ARMOR = create("repairs_iron_armor");
    public static final TagKey<net.minecraft.world.item.Item> REPAIRS_NETHERITE_ARMOR = create("repairs_netherite_armor");
    public static final TagKey<net.minecraft.world.item.Item> SAPLINGS = create("saplings");
    public static final TagKey<net.minecraft.world.item.Item> SHOVELS = create("shovels");
    public static final TagKey<net.minecraft.world.item.Item> STONE_TOOL_MATERIALS = create("stone_tool_materials");
    public static final TagKey<net.minecraft.world.item.Item> SWORDS = create("swords");
    public static final TagKey<net.minecraft.world.item.Item> TRIMMABLE_ARMOR = create("trimmable_armor");
    public static final TagKey<net.minecraft.world.item.Item> WEAPON_ENCHANTABLE = create("weapon_enchantable");
    public static final TagKey<net.minecraft.world.item.Item> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<net.minecraft.world.item.Item> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<net.minecraft.world.item.Item> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<net.minecraft.world.item.Item> WOOL = create("wool");

    private static TagKey<net.minecraft.world.item.Item> create(String id) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id));
    }
}
