/*
 * Registers the archive table block with its block item, and the copper tuning fork item, in the
 * built-in registries, then adds them to two vanilla creative tabs. Registration runs in static
 * initializers, so the first use of the class, such as calling initialize, performs it. initialize
 * then attaches the tab listeners once and logs.
 */
package dev.braritec.rpg.archive;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ResonanceArchiveContent {
    private static final ResourceKey<CreativeModeTab> FUNCTIONAL =
            tab("functional_blocks");
    private static final ResourceKey<CreativeModeTab> TOOLS =
            tab("tools_and_utilities");

    /**
     * Copies the enchanting table's properties, then sets hardness 5.0 and blast resistance 1200
     * and requires the correct tool for drops.
     */
    public static final Block ARCHIVE_TABLE = registerBlock("archive_table",
            key -> new ArchiveTableBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.ENCHANTING_TABLE)
                    .setId(key).strength(5.0F, 1200.0F).requiresCorrectToolForDrops()));

    public static final Item COPPER_TUNING_FORK = registerItem("copper_tuning_fork",
            key -> new Item(new Item.Properties().setId(key).stacksTo(1).durability(256)));

    private static boolean initialized;

    private ResonanceArchiveContent() {}

    public static synchronized void initialize() {
        // The synchronized flag check makes repeated calls harmless, so the tab listeners are
        // registered only once.
        if (initialized) return;
        initialized = true;
        CreativeModeTabEvents.modifyOutputEvent(FUNCTIONAL).register((output) -> output.accept(ARCHIVE_TABLE));
        CreativeModeTabEvents.modifyOutputEvent(TOOLS).register((output) -> output.accept(COPPER_TUNING_FORK));
        BraritecRpgMod.LOGGER.info("Archivo de Resonancia registrado: mesa y diapasón de cobre.");
    }

    private static Block registerBlock(String path, Function<ResourceKey<Block>, Block> factory) {
        var id = id(path);
        var blockKey = ResourceKey.create(Registries.BLOCK, id);
        // The key is handed to the factory so the properties carry their id before the block is
        // built. The block item then reuses the same path in the item registry and takes its name
        // from the block's description.
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(blockKey));
        var itemKey = ResourceKey.create(Registries.ITEM, id);
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        return block;
    }

    private static Item registerItem(String path, Function<ResourceKey<Item>, Item> factory) {
        var key = ResourceKey.create(Registries.ITEM, id(path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(key));
    }

    private static ResourceKey<CreativeModeTab> tab(String path) {
        // Tab keys use the vanilla namespace, while id places the mod's own content under its
        // namespace.
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(path));
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
}
