/*
 * Registers the scaffold block that melee enemies use to build pillars. The block copies
 * cobblestone, drops nothing and cannot be pushed by pistons.
 */
package dev.braritec.rpg.enemy.pillar;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

public final class MeleePillarBlocks {
    public static final Identifier SCAFFOLD_ID = Identifier.fromNamespaceAndPath("braritec_rpg", "enemy_cobblestone_scaffold");
    public static final ResourceKey<Block> SCAFFOLD_KEY = ResourceKey.create(Registries.BLOCK, SCAFFOLD_ID);
    /**
     * Registration runs during static initialization of this class, so the block exists once the
     * class is loaded.
     */
    public static final Block SCAFFOLD = register(SCAFFOLD_KEY, new EnemyCobblestoneScaffoldBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLESTONE).setId(SCAFFOLD_KEY).noLootTable().pushReaction(PushReaction.IMMOVEABLE)));

    private MeleePillarBlocks() {
    }

    /**
     * The body is empty because calling it only forces class loading, which runs the static
     * registration above.
     */
    public static void initialize() {
    }

    private static Block register(ResourceKey<Block> id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
