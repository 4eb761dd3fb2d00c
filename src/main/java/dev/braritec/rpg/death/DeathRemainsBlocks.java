/*
 * Creates and registers the death remains block in static field initializers, so registration
 * happens the first time the class is loaded. The empty initialize method only exists to force
 * that load from wherever it is called, and it must run before the block is used.
 */
package dev.braritec.rpg.death;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registration of the death remains block.
 */
public final class DeathRemainsBlocks {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("braritec_rpg", "death_remains");
    public static final ResourceKey<Block> KEY = ResourceKey.create(Registries.BLOCK, ID);
    /**
     * Copies reinforced deepslate's properties, then removes collision and occlusion, gives it no
     * loot table, and makes pistons unable to move it. setId must use the same KEY as the register
     * call.
     */
    public static final Block REMAINS = Registry.register(BuiltInRegistries.BLOCK, KEY,
            new DeathRemainsBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.REINFORCED_DEEPSLATE)
                    .setId(KEY)
                    .noCollision()
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.IMMOVEABLE)));

    private DeathRemainsBlocks() {}

    public static void initialize() {
        // Referencing the class initializes the static registration.
    }
}
