// Stand-in for Minecraft's block entity type constants (net.minecraft.world.level.block.entity.BlockEntityTypes), registered under their ids.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;

public class BlockEntityTypes {
    public static final BlockEntityType<ChestBlockEntity> CHEST = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "chest", new BlockEntityType<>((pos, state) -> new ChestBlockEntity(BlockEntityTypes.CHEST, pos, state), Set.of(Blocks.CHEST, Blocks.TRAPPED_CHEST)));
    public static final BlockEntityType<HopperBlockEntity> HOPPER = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "hopper", new BlockEntityType<>(HopperBlockEntity::new, Set.of(Blocks.HOPPER)));
}
