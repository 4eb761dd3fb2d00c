/*
 * Finds the display name of the cheapest tool that can harvest a given block state. The block's
 * mineable tags choose a tool family. Each material in MATERIALS is then joined to that family to
 * form an item id. The first registered item that counts as the correct tool supplies the name. If
 * no family applies or no material works, a generic translatable text is returned.
 */
package dev.braritec.rpg.hud;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Display heuristic naming the lowest-tier tool of a block's tool family that can harvest it.
 * Materials are checked in ascending tier order.
 */
public final class MinimumHarvestTool {
    private MinimumHarvestTool() {
    }

    /**
     * The order sets which tool is reported, because the first material that works wins. Entries
     * whose item is not registered are skipped.
     */
    private static final List<String> MATERIALS = List.of(
            "minecraft:wooden",
            "minecraft:stone",
            "minecraft:copper",
            "minecraft:golden",
            "braritec_rpg:bronze",
            "minecraft:iron",
            "braritec_rpg:steel",
            "minecraft:diamond",
            "braritec_rpg:obsidian",
            "minecraft:netherite",
            "braritec_rpg:resonant_obsidian");

    public static Component required(BlockState state) {
        // Tags are tested in this fixed order, so a block in several mineable tags is always
        // treated as pickaxe-mined.
        String family = state.is(BlockTags.MINEABLE_WITH_PICKAXE) ? "pickaxe"
                : state.is(BlockTags.MINEABLE_WITH_AXE) ? "axe"
                : state.is(BlockTags.MINEABLE_WITH_SHOVEL) ? "shovel"
                : state.is(BlockTags.MINEABLE_WITH_HOE) ? "hoe"
                : null;

        if (family != null) {
            for (String material : MATERIALS) {
                // For example, "minecraft:stone" and "pickaxe" give the id
                // minecraft:stone_pickaxe.
                Identifier key = Identifier.parse(material + "_" + family);
                if (!BuiltInRegistries.ITEM.containsKey(key)) {
                    continue;
                }

                ItemStack candidate = new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(key));
                if (candidate.isCorrectToolForDrops(state)) {
                    return candidate.getHoverName();
                }
            }
        }

        // Also covers blocks that have a family but where no listed tool is correct for drops.
        return Component.translatable("hud.braritec_rpg.mining_insight.special_tool");
    }
}
