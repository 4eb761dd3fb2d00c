/*
 * Registers the clan table block, with properties copied from the cartography table, and its block
 * item under one shared identifier; both registrations run when the class is initialized.
 */
package dev.braritec.rpg.team;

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

public final class ClanTableBlocks {
	public static final Identifier ID = Identifier.fromNamespaceAndPath("braritec_rpg", "clan_table");
	public static final ResourceKey<Block> BLOCK_KEY = ResourceKey.create(Registries.BLOCK, ID);
	public static final Block CLAN_TABLE = Registry.register(BuiltInRegistries.BLOCK, BLOCK_KEY, new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.CARTOGRAPHY_TABLE).setId(BLOCK_KEY)));
	public static final ResourceKey<Item> ITEM_KEY = ResourceKey.create(Registries.ITEM, ID);
	/**
	 * Must stay below CLAN_TABLE, since the item wraps that already registered block; the item
	 * takes its translation key from the block's description.
	 */
	public static final Item ITEM = Registry.register(BuiltInRegistries.ITEM, ITEM_KEY, new BlockItem(CLAN_TABLE, new Item.Properties().setId(ITEM_KEY).useBlockDescriptionPrefix()));

	private ClanTableBlocks() {
	}

	/**
	 * Calling this only forces class initialization, which runs the static registrations above.
	 */
	public static void initialize() {
	}
}
