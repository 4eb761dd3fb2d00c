/*
 * Decides which block states count as hidden resources, and which ordinary host block a client
 * should see in their place. A state qualifies only if it has no block entity and is either in one
 * of three fixed vanilla ore sets or in one of six data-driven tags. replacement maps such a state
 * to deepslate, stone, netherrack, end stone, calcite or obsidian. The position-aware overload
 * first adjusts that choice by dimension and height, then falls back to the position-free table.
 */
package dev.braritec.rpg.official;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Direction-independent replacement table for client-facing world data. */
public final class OfficialAntiXrayRules {
    /**
     * Builds a block tag key under the braritec_rpg:anti_xray/ path, so the tag contents come
     * from data files rather than from this class.
     */
    private static TagKey<Block> tag(String name) {
        return TagKey.create(Registries.BLOCK,
                Identifier.parse("braritec_rpg:anti_xray/" + name));
    }

    public static final TagKey<Block> FOREST_STONE = tag("stone");
    public static final TagKey<Block> FOREST_DEEPSLATE = tag("deepslate");
    public static final TagKey<Block> FOREST_NETHER = tag("nether");
    public static final TagKey<Block> FOREST_END = tag("end");
    public static final TagKey<Block> FOREST_CALCITE = tag("calcite");
    public static final TagKey<Block> FOREST_OBSIDIAN = tag("obsidian");

    private static final Set<Block> DEEPSLATE_ORES = Set.of(
            Blocks.DEEPSLATE_COAL_ORE, Blocks.DEEPSLATE_COPPER_ORE,
            Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.DEEPSLATE_EMERALD_ORE,
            Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_IRON_ORE,
            Blocks.DEEPSLATE_LAPIS_ORE, Blocks.DEEPSLATE_REDSTONE_ORE);
    private static final Set<Block> STONE_ORES = Set.of(
            Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.DIAMOND_ORE,
            Blocks.EMERALD_ORE, Blocks.GOLD_ORE, Blocks.IRON_ORE,
            Blocks.LAPIS_ORE, Blocks.REDSTONE_ORE);
    private static final Set<Block> NETHER_RESOURCES = Set.of(
            Blocks.NETHER_GOLD_ORE, Blocks.NETHER_QUARTZ_ORE, Blocks.ANCIENT_DEBRIS,
            Blocks.SULFUR, Blocks.POTENT_SULFUR);

    private OfficialAntiXrayRules() {}

    public static boolean isProtectedResource(BlockState state) {
        Block block = state.getBlock();
        // States with a block entity are never protected, even when one of the tags lists them.
        return !state.hasBlockEntity() && (DEEPSLATE_ORES.contains(block)
                || STONE_ORES.contains(block) || NETHER_RESOURCES.contains(block)
                || state.is(FOREST_STONE) || state.is(FOREST_DEEPSLATE)
                || state.is(FOREST_NETHER) || state.is(FOREST_END)
                || state.is(FOREST_CALCITE) || state.is(FOREST_OBSIDIAN));
    }

    public static BlockState replacement(BlockState state) {
        Block block = state.getBlock();
        // The checks run in a fixed order, and the first match decides the host block, so a block
        // in the deepslate tag and the stone tag becomes deepslate.
        if (DEEPSLATE_ORES.contains(block) || state.is(FOREST_DEEPSLATE)) {
            return Blocks.DEEPSLATE.defaultBlockState();
        }
        if (STONE_ORES.contains(block) || state.is(FOREST_STONE)) {
            return Blocks.STONE.defaultBlockState();
        }
        if (NETHER_RESOURCES.contains(block) || state.is(FOREST_NETHER)) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        if (state.is(FOREST_END)) { return Blocks.END_STONE.defaultBlockState(); }
        if (state.is(FOREST_CALCITE)) { return Blocks.CALCITE.defaultBlockState(); }
        if (state.is(FOREST_OBSIDIAN)) { return Blocks.OBSIDIAN.defaultBlockState(); }
        // A non-protected state comes back as the same instance, and callers detect changes by
        // comparing identity.
        return state;
    }

    public static BlockState replacement(BlockState state, ServerLevel level, BlockPos at) {
        // Sulfur is in the nether set, but here its host depends on location: netherrack in the
        // Nether, end stone in the End, and otherwise deepslate below y 0 and stone from y 0 up.
        // For example, sulfur at y -5 in the overworld becomes deepslate.
        if (state.is(Blocks.SULFUR) || state.is(Blocks.POTENT_SULFUR)) {
            if (level.dimension() == Level.NETHER) { return Blocks.NETHERRACK.defaultBlockState(); }
            if (level.dimension() == Level.END) { return Blocks.END_STONE.defaultBlockState(); }
            return (at.getY() < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
        }
        // Stone-tagged blocks below y 0 get deepslate instead of stone. Every other case uses the
        // position-free table.
        if (state.is(FOREST_STONE) && at.getY() < 0) {
            return Blocks.DEEPSLATE.defaultBlockState();
        }
        return replacement(state);
    }
}
