// Stand-in for Minecraft's net.minecraft.world.item.ToolMaterial: the tier numbers of a tool material.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Only iron is defined here; Minecraft's ToolMaterial also defines the other tiers.
 */
public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed, float attackDamageBonus, int enchantmentValue, TagKey<Item> repairItems) {
    public static final ToolMaterial IRON = new ToolMaterial(BlockTags.INCORRECT_FOR_IRON_TOOL, 250, 6.0F, 2.0F, 14, TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("iron_tool_materials")));
}
