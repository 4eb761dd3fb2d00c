/*
 * Lets temple code outside StructurePiece reach its protected helpers through TemplePieceAccess.
 * Each accessor passes piece-local coordinates to the shadowed method, which turns them into world
 * positions. Block placement differs from a plain pass-through because every state is mirrored
 * before it is placed.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.temple.TemplePieceAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(StructurePiece.class)
abstract class TemplePieceMixin implements TemplePieceAccess {
   @Shadow protected abstract BlockPos.MutableBlockPos getWorldPos(int x, int y, int z);
   @Shadow protected abstract void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box);
   @Shadow protected abstract boolean createChest(WorldGenLevel level, BoundingBox box, RandomSource random, int x, int y, int z, ResourceKey<LootTable> loot);

   /**
    * immutable() returns a fixed copy, so callers can store the position without it changing
    * through a mutable reference.
    */
   @Override public BlockPos forest$position(int x, int y, int z) { return this.getWorldPos(x, y, z).immutable(); }
   /**
    * Every state passes through Mirror.LEFT_RIGHT, so directional blocks such as stairs face the
    * opposite way along one axis. Callers pass unmirrored states.
    */
   @Override public void forest$place(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) { this.placeBlock(level, state.mirror(Mirror.LEFT_RIGHT), x, y, z, box); }
   /**
    * Chest placement and loot assignment are handed to the vanilla helper without mirroring.
    */
   @Override public boolean forest$chest(WorldGenLevel level, BoundingBox box, RandomSource random, int x, int y, int z, ResourceKey<LootTable> loot) { return this.createChest(level, box, random, x, y, z, loot); }
}
