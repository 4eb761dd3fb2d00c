/*
 * Registers the expedition proofs, shipyard upgrade kits and other ocean items in the
 * braritec_rpg namespace as the class loads. Proofs can be fetched by position, and kits map to
 * the upgrade tiers 1 to 3 used for boat acceleration.
 */
package dev.braritec.rpg.ocean;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/** Registers shipyard and expedition items. */
public final class OceanCampaignItems {
    public static final Item SHIPWRECK_CHART = item("shipwreck_chart", new Item.Properties().stacksTo(1));
    public static final Item OCEAN_RUIN_TABLET = item("ocean_ruin_tablet", new Item.Properties().stacksTo(1));
    public static final Item PRISMARINE_CREST = item("prismarine_crest", new Item.Properties().stacksTo(1));
    /**
     * Unlike the other items, this one has durability 3 and can wear out.
     */
    public static final Item HEART_OF_THE_DEEP = item("heart_of_the_deep", new Item.Properties().durability(3).stacksTo(1));
    public static final Item DIVING_BELT = item("diving_belt", new Item.Properties().stacksTo(1));
    public static final Item COPPER_KEEL_KIT = item("copper_keel_kit", new Item.Properties().stacksTo(1));
    public static final Item REINFORCED_HULL_KIT = item("reinforced_hull_kit", new Item.Properties().stacksTo(1));
    public static final Item SURVEY_MAST_KIT = item("survey_mast_kit", new Item.Properties().stacksTo(1));
    /**
     * Order defines proof indices: 0 chart, 1 tablet, 2 crest.
     */
    private static final List<Item> PROOFS = List.of(SHIPWRECK_CHART, OCEAN_RUIN_TABLET, PRISMARINE_CREST);
    private OceanCampaignItems() {}
    /**
     * Empty on purpose, since calling it forces class loading and thereby runs every registration
     * above.
     */
    public static void initialize() {}
    /**
     * An index outside 0..2 throws IndexOutOfBoundsException.
     */
    public static Item proof(int index) { return PROOFS.get(index); }
    /**
     * Compares by identity and returns 0 for any non-kit item, which acceleration treats as no
     * upgrade.
     */
    public static int upgradeTier(Item item) {
        if (item == COPPER_KEEL_KIT) return 1;
        if (item == REINFORCED_HULL_KIT) return 2;
        if (item == SURVEY_MAST_KIT) return 3;
        return 0;
    }
    private static Item item(String path, Item.Properties properties) {
        Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", path);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        // The key must be set on the properties before the Item is constructed, because the item
        // takes its id from them.
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }
}
