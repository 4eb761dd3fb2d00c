/*
 * Registers the copper rail block and its item under one shared identifier during static
 * initialisation. Reading any field, or calling initialize, runs both registrations in field
 * order, block first.
 */
package dev.braritec.rpg.railway;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class RailwayBlocks {
    public static final Identifier COPPER_RAIL_ID = Identifier.fromNamespaceAndPath("braritec_rpg", "copper_rail");
    public static final ResourceKey<Block> COPPER_RAIL_KEY = ResourceKey.create(Registries.BLOCK, COPPER_RAIL_ID);
    /**
     * Copies every property of the powered rail, then sets the block's own registry key before the
     * block is built.
     */
    public static final CopperRailBlock COPPER_RAIL = Registry.register(BuiltInRegistries.BLOCK, COPPER_RAIL_KEY,
            new CopperRailBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.POWERED_RAIL)
                    .setId(COPPER_RAIL_KEY)));
    public static final ResourceKey<Item> COPPER_RAIL_ITEM_KEY = ResourceKey.create(Registries.ITEM, COPPER_RAIL_ID);
    /**
     * Registered after the block because the BlockItem wraps COPPER_RAIL;
     * useBlockDescriptionPrefix makes the item use the block's translation key.
     */
    public static final Item COPPER_RAIL_ITEM = Registry.register(BuiltInRegistries.ITEM, COPPER_RAIL_ITEM_KEY,
            new BlockItem(COPPER_RAIL, new Item.Properties().setId(COPPER_RAIL_ITEM_KEY).useBlockDescriptionPrefix()));

    private RailwayBlocks() {
    }

    /**
     * Has no body; calling it forces class initialisation, which runs the static registrations
     * above.
     */
    public static void initialize() {
    }
}
