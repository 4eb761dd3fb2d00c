/*
 * Registers four non-stackable items under the braritec_rpg namespace as static fields, so they
 * exist as soon as the class is loaded. Three are seals kept in an ordered list that is looked up
 * by conquest index; the fourth is a charm with a durability of three.
 */
package dev.braritec.rpg.nether;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class NetherCampaignItems {
    public static final Item FORTRESS_SEAL = simple("fortress_seal", new Item.Properties().stacksTo(1));
    public static final Item BASTION_SEAL = simple("bastion_seal", new Item.Properties().stacksTo(1));
    public static final Item SOUL_FOSSIL_SEAL = simple("soul_fossil_seal", new Item.Properties().stacksTo(1));
    public static final Item INFERNAL_WARD_CHARM =
            simple("infernal_ward_charm", new Item.Properties().durability(3).stacksTo(1));
    /**
     * The order is the conquest index: 0 fortress, 1 bastion, 2 soul fossil, which matches the
     * conquestIndex table in the campaign service.
     */
    private static final List<Item> SEALS = List.of(FORTRESS_SEAL, BASTION_SEAL, SOUL_FOSSIL_SEAL);
    private NetherCampaignItems() {
    }

    public static void initialize() {
        // Cargar la clase basta para registrar los objetos en sus inicializadores estaticos.
    }

    /**
     * An index outside 0..2 throws instead of returning null, so callers must pass an index that
     * has already been checked.
     */
    public static Item seal(int index) {
        if (index < 0 || index >= SEALS.size()) {
            throw new IllegalArgumentException("Invalid Nether seal index");
        }

        return SEALS.get(index);
    }

    /**
     * The key is set on the properties before the Item is built from them, and the item is then
     * registered under that same key.
     */
    private static Item simple(String path, Item.Properties properties) {
        final Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", path);
        final ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        return Registry.register(
                BuiltInRegistries.ITEM,
                key,
                new Item(properties.setId(key))
        );
    }
}
