/*
 * Maps each tracked brewing ingredient to its vanilla item and gives it a single-bit flag, so
 * discovered ingredients can be packed into one long.
 */
package dev.braritec.rpg.alchemy;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum AlchemyIngredient {
    NETHER_WART(Items.NETHER_WART), FERMENTED_SPIDER_EYE(Items.FERMENTED_SPIDER_EYE),
    MAGMA_CREAM(Items.MAGMA_CREAM), RABBIT_FOOT(Items.RABBIT_FOOT), SUGAR(Items.SUGAR),
    PUFFERFISH(Items.PUFFERFISH), GLISTERING_MELON(Items.GLISTERING_MELON_SLICE),
    SPIDER_EYE(Items.SPIDER_EYE), GHAST_TEAR(Items.GHAST_TEAR), BLAZE_POWDER(Items.BLAZE_POWDER),
    PHANTOM_MEMBRANE(Items.PHANTOM_MEMBRANE), GOLDEN_CARROT(Items.GOLDEN_CARROT),
    TURTLE_HELMET(Items.TURTLE_HELMET), BREEZE_ROD(Items.BREEZE_ROD), SLIME_BLOCK(Items.SLIME_BLOCK),
    STONE(Items.STONE), COBWEB(Items.COBWEB), REDSTONE(Items.REDSTONE),
    GLOWSTONE_DUST(Items.GLOWSTONE_DUST), GUNPOWDER(Items.GUNPOWDER), DRAGON_BREATH(Items.DRAGON_BREATH);

    private final Item item;

    AlchemyIngredient(final Item item) {
        this.item = item;
    }

    public Item item() {
        return item;
    }

    /**
     * The bit comes from declaration order, so reordering or inserting constants changes what
     * saved masks mean. A 64th constant would land on the sign bit, which `AlchemyKnowledgeData`
     * rejects.
     */
    public long bit() {
        return 1L << ordinal();
    }
}
