/*
 * Lists the slab materials a mixed slab can hold and maps each to a registered slab block. Each
 * constant's lowercase name serves both as its block state value and as the path of its block id,
 * in the minecraft namespace unless another is given. slab() resolves and caches the block, and
 * of() maps a block back to its constant.
 */
package dev.braritec.rpg.mixedslab;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;

public enum SlabMaterial implements StringRepresentable {
    ACACIA_SLAB, ANDESITE_SLAB, BAMBOO_MOSAIC_SLAB, BAMBOO_SLAB, BIRCH_SLAB, BLACKSTONE_SLAB,
    BRICK_SLAB, CHERRY_SLAB, CINNABAR_BRICK_SLAB, CINNABAR_SLAB, COBBLED_DEEPSLATE_SLAB,
    COBBLESTONE_SLAB, CRIMSON_SLAB, CUT_RED_SANDSTONE_SLAB, CUT_SANDSTONE_SLAB, DARK_OAK_SLAB,
    DARK_PRISMARINE_SLAB, DEEPSLATE_BRICK_SLAB, DEEPSLATE_TILE_SLAB, DIORITE_SLAB,
    END_STONE_BRICK_SLAB, GRANITE_SLAB, JUNGLE_SLAB, MANGROVE_SLAB, MOSSY_COBBLESTONE_SLAB,
    MOSSY_STONE_BRICK_SLAB, MUD_BRICK_SLAB, NETHER_BRICK_SLAB, OAK_SLAB, PALE_OAK_SLAB,
    PETRIFIED_OAK_SLAB, POLISHED_ANDESITE_SLAB, POLISHED_BLACKSTONE_BRICK_SLAB,
    POLISHED_BLACKSTONE_SLAB, POLISHED_CINNABAR_SLAB, POLISHED_DEEPSLATE_SLAB,
    POLISHED_DIORITE_SLAB, POLISHED_GRANITE_SLAB, POLISHED_SULFUR_SLAB, POLISHED_TUFF_SLAB,
    PRISMARINE_BRICK_SLAB, PRISMARINE_SLAB, PURPUR_SLAB, QUARTZ_SLAB, RED_NETHER_BRICK_SLAB,
    RED_SANDSTONE_SLAB, RESIN_BRICK_SLAB, SANDSTONE_SLAB, SMOOTH_QUARTZ_SLAB,
    SMOOTH_RED_SANDSTONE_SLAB, SMOOTH_SANDSTONE_SLAB, SMOOTH_STONE_SLAB, SPRUCE_SLAB,
    STONE_BRICK_SLAB, STONE_SLAB, SULFUR_BRICK_SLAB, SULFUR_SLAB, TUFF_BRICK_SLAB, TUFF_SLAB,
    /**
     * From here on the constants name blocks in the braritec_rpg namespace instead of minecraft.
     */
    WARPED_SLAB, WHITE_CONCRETE_SLAB("braritec_rpg"),
    ORANGE_CONCRETE_SLAB("braritec_rpg"),
    MAGENTA_CONCRETE_SLAB("braritec_rpg"),
    LIGHT_BLUE_CONCRETE_SLAB("braritec_rpg"),
    YELLOW_CONCRETE_SLAB("braritec_rpg"),
    LIME_CONCRETE_SLAB("braritec_rpg"),
    PINK_CONCRETE_SLAB("braritec_rpg"),
    GRAY_CONCRETE_SLAB("braritec_rpg"),
    LIGHT_GRAY_CONCRETE_SLAB("braritec_rpg"),
    CYAN_CONCRETE_SLAB("braritec_rpg"),
    PURPLE_CONCRETE_SLAB("braritec_rpg"),
    BLUE_CONCRETE_SLAB("braritec_rpg"),
    BROWN_CONCRETE_SLAB("braritec_rpg"),
    GREEN_CONCRETE_SLAB("braritec_rpg"),
    RED_CONCRETE_SLAB("braritec_rpg"),
    BLACK_CONCRETE_SLAB("braritec_rpg"),
    WHITE_TERRACOTTA_SLAB("braritec_rpg"),
    ORANGE_TERRACOTTA_SLAB("braritec_rpg"),
    MAGENTA_TERRACOTTA_SLAB("braritec_rpg"),
    LIGHT_BLUE_TERRACOTTA_SLAB("braritec_rpg"),
    YELLOW_TERRACOTTA_SLAB("braritec_rpg"),
    LIME_TERRACOTTA_SLAB("braritec_rpg"),
    PINK_TERRACOTTA_SLAB("braritec_rpg"),
    GRAY_TERRACOTTA_SLAB("braritec_rpg"),
    LIGHT_GRAY_TERRACOTTA_SLAB("braritec_rpg"),
    CYAN_TERRACOTTA_SLAB("braritec_rpg"),
    PURPLE_TERRACOTTA_SLAB("braritec_rpg"),
    BLUE_TERRACOTTA_SLAB("braritec_rpg"),
    BROWN_TERRACOTTA_SLAB("braritec_rpg"),
    GREEN_TERRACOTTA_SLAB("braritec_rpg"),
    RED_TERRACOTTA_SLAB("braritec_rpg"),
    BLACK_TERRACOTTA_SLAB("braritec_rpg"),
    TERRACOTTA_SLAB("braritec_rpg");

    private final String namespace;
    /**
     * Lazily filled cache of the registry lookup; volatile so a value written by one thread is
     * seen by others.
     */
    private volatile SlabBlock resolved;

    SlabMaterial() {
        this("minecraft");
    }

    SlabMaterial(String namespace) {
        this.namespace = namespace;
    }

    public Identifier sourceId() {
        return Identifier.fromNamespaceAndPath(namespace, getSerializedName());
    }

    @Override
    public String getSerializedName() {
        // Also the value stored for FIRST and SECOND in block states, so renaming a constant
        // changes those stored values.
        return name().toLowerCase(Locale.ROOT);
    }

    public SlabBlock slab() {
        SlabBlock value = resolved;
        // Concurrent first calls may each look up and store the same registry entry; the cast
        // requires the id to name a SlabBlock.
        if (value == null)
            resolved = value = (SlabBlock) BuiltInRegistries.BLOCK.getValue(sourceId());
        return value;
    }

    public static SlabMaterial of(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        try {
            // The upper-cased path must be a constant name and the namespace must match:
            // minecraft:oak_slab gives OAK_SLAB, braritec_rpg:oak_slab gives null, and the
            // exception valueOf throws for unknown names also becomes null.
            SlabMaterial material = SlabMaterial.valueOf(id.getPath().toUpperCase(Locale.ROOT));
            return material.namespace.equals(id.getNamespace()) ? material : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
