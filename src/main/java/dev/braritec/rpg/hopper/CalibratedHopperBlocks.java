/*
 * Registers the calibrated hopper block and its block item under one shared identifier. The block
 * takes a full copy of the vanilla hopper's properties, so it looks and behaves the same. Both
 * registrations happen in static initializers, so they run the first time this class is touched.
 * initialize() touches the class and then adds the block to the vanilla hopper block entity type's
 * valid blocks, so hopper block entities can exist on it.
 */
package dev.braritec.rpg.hopper;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Separate registry identity copying the vanilla hopper's properties. */
public final class CalibratedHopperBlocks {
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("braritec_rpg", "calibrated_hopper");
    public static final ResourceKey<Block> BLOCK_KEY =
            ResourceKey.create(Registries.BLOCK, ID);
    /**
     * The same key goes into the properties through setId and into register, so both agree.
     */
    public static final CalibratedHopperBlock CALIBRATED_HOPPER =
            Registry.register(BuiltInRegistries.BLOCK, BLOCK_KEY, new CalibratedHopperBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.HOPPER).setId(BLOCK_KEY)));

    public static final ResourceKey<Item> ITEM_KEY =
            ResourceKey.create(Registries.ITEM, ID);
    public static final Item ITEM = Registry.register(BuiltInRegistries.ITEM, ITEM_KEY,
            new BlockItem(CALIBRATED_HOPPER, new Item.Properties()
                    .setId(ITEM_KEY).useBlockDescriptionPrefix()));

    private CalibratedHopperBlocks() {
    }

    /** Registers the block only as an additional valid hopper block. */
    public static void initialize() {
        ((FabricBlockEntityType) BlockEntityTypes.HOPPER).addValidBlock(CALIBRATED_HOPPER);
    }
}
