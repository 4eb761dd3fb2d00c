// Stand-in for Minecraft's net.minecraft.tags.BlockTags: block tag keys, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * Declares only the block tags listed here, a small share of the game's BlockTags. Asking for any
 * other tag fails to compile against this stub, while the real class would resolve it. Each key is
 * built with the default namespace, as in the game.
 */
public class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> BEACON_BASE_BLOCKS = create("beacon_base_blocks");
    public static final TagKey<net.minecraft.world.level.block.Block> CAMPFIRES = create("campfires");
    public static final TagKey<net.minecraft.world.level.block.Block> CAULDRONS = create("cauldrons");
    public static final TagKey<net.minecraft.world.level.block.Block> CONDUIT_EFFECT_BLOCK = create("conduit_effect_block");
    public static final TagKey<net.minecraft.world.level.block.Block> COPPER_CHESTS = create("copper_chests");
    public static final TagKey<net.minecraft.world.level.block.Block> CORAL_BLOCKS = create("coral_blocks");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = create("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> ENCHANTMENT_POWER_TRANSMITTER = create("enchantment_power_transmitter");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCES = create("fences");
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = create("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> ICE = create("ice");
    public static final TagKey<net.minecraft.world.level.block.Block> IMPERMEABLE = create("impermeable");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_DIAMOND_TOOL = create("incorrect_for_diamond_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_WOODEN_TOOL = create("incorrect_for_wooden_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_AXE = create("mineable_with_axe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_HOE = create("mineable_with_hoe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_PICKAXE = create("mineable_with_pickaxe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_SHOVEL = create("mineable_with_shovel");
    public static final TagKey<net.minecraft.world.level.block.Block> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.level.block.Block> RAILS = create("rails");
    public static final TagKey<net.minecraft.world.level.block.Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<net.minecraft.world.level.block.Block> SAND = create("sand");
    public static final TagKey<net.minecraft.world.level.block.Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> SNIFFER_DIGGABLE_BLOCK = create("sniffer_diggable_block");
    public static final TagKey<net.minecraft.world.level.block.Block> STANDING_SIGNS = create("standing_signs");
    public static final TagKey<net.minecraft.world.level.block.Block> WALLS = create("walls");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_TRAPDOORS = create("wooden_trapdoors");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL = create("wool");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL_CARPETS = create("wool_carpets");

    private static TagKey<net.minecraft.world.level.block.Block> create(String id) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id));
    }
}
