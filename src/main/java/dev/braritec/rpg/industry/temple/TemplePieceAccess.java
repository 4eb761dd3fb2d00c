/*
 * Lets the temple layout work in room coordinates. The piece turns them into world positions,
 * places blocks inside a clip box and creates loot chests.
 */
package dev.braritec.rpg.industry.temple;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/** Local-coordinate mutators implemented by the temple pieces. */
public interface TemplePieceAccess {
    /**
     * Returns the world position for the local coordinates. Callers test it against the clip.
     */
    BlockPos forest$position(int x, int y, int z);

    void forest$place(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox clip);

    /**
     * The boolean result is ignored by TempleLayouts.
     */
    boolean forest$chest(WorldGenLevel level, BoundingBox clip, RandomSource random,
                         int x, int y, int z, ResourceKey<LootTable> table);
}
