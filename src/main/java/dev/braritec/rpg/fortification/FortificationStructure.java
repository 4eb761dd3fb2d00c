/*
 * Groups multi-block objects (arcane gates, doors, beds, double chests) into one structure. Every
 * member reports the same root position, so callers can treat the group as a single unit. complete
 * re-reads the world to confirm every member is still present and still resolves to that root.
 */
package dev.braritec.rpg.fortification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public record FortificationStructure(BlockPos root, List<BlockPos> members, BlockState state) {
  /**
   * Positions are stored via immutable so that a mutable cursor passed in cannot change the record
   * afterwards.
   */
  public static FortificationStructure of(BlockPos pos, BlockState state) {
    if (state.getBlock() instanceof ArcaneGateBlock) {
      var root = ArcaneGateBlock.root(pos, state);
      return new FortificationStructure(root, ArcaneGateBlock.members(root, state), state);
    }
    if (state.getBlock() instanceof DoorBlock) {
      var root = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos.immutable();
      return new FortificationStructure(root, List.of(root, root.above()), state);
    }
    if (state.getBlock() instanceof BedBlock) {
      // The root is always the foot half; from the head it lies one step opposite FACING.
      var root =
          state.getValue(BedBlock.PART) == BedPart.HEAD
              ? pos.relative(state.getValue(BedBlock.FACING).getOpposite())
              : pos.immutable();
      return new FortificationStructure(
          root, List.of(root, root.relative(state.getValue(BedBlock.FACING))), state);
    }
    if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
      var other = ChestBlock.getConnectedBlockPos(pos, state);
      // Sort both halves so either half yields the same root.
      var members = new ArrayList<>(List.of(pos.immutable(), other));
      // Sorting by X, then Y, then Z gives a stable order, so the smaller coordinate becomes the
      // root.
      members.sort(
          Comparator.comparingInt(BlockPos::getX)
              .thenComparingInt(BlockPos::getY)
              .thenComparingInt(BlockPos::getZ));
      return new FortificationStructure(members.getFirst(), List.copyOf(members), state);
    }
    return new FortificationStructure(pos.immutable(), List.of(pos.immutable()), state);
  }

  /**
   * Returns false if any member's chunk is unloaded, if the member is a different block, or if it
   * resolves to a different root, for example one half of a neighbouring chest pair.
   */
  public boolean complete(LevelReader level) {
    for (var member : members) {
      if (!level.hasChunkAt(member)) return false;
      var memberState = level.getBlockState(member);
      if (memberState.getBlock() != state.getBlock() || !of(member, memberState).root.equals(root))
        return false;
    }
    return true;
  }
}
