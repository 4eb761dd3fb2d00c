/*
 * Registers the challenge generator block when the class loads. The block is a DungeonCoreBlock
 * with cobblestone properties, no loot table, and a push reaction that pistons cannot move.
 * initialize has an empty body, but calling it triggers class initialisation, which runs the
 * static registration at the point where the caller invokes it.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.industry.dungeon.DungeonCoreBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

public final class ChallengeGeneratorBlocks {
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
        "braritec_rpg",
        "challenge_generator"
    );

    public static final ResourceKey<Block> KEY = ResourceKey.create(
        Registries.BLOCK,
        ID
    );

    /**
     * setId(KEY) gives the properties the same key the block is registered under.
     */
    public static final Block BLOCK = Registry.register(
        BuiltInRegistries.BLOCK,
        KEY,
        new DungeonCoreBlock(
            BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLESTONE)
                .setId(KEY)
                .noLootTable()
                .pushReaction(PushReaction.IMMOVEABLE)
        )
    );

    /**
     * Private so the class cannot be instantiated; it only holds static fields.
     */
    private ChallengeGeneratorBlocks() {
    }

    public static void initialize() {
    }
}
