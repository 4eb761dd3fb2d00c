/*
 * Maps a block to the structure it belongs to: doors, tall plants, beds, double chests and arcane
 * gates take up several blocks, while everything else is one block. describe works only from a
 * block's own state, and resolve confirms the result against the world by describing each member
 * again. A canonical position names each structure, so damage lands on one key whichever part is
 * hit.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.fortification.FortificationStructure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class SiegeStructureResolver {
    /**
     * Orders positions by x, then y, then z; this sorts members and picks which double chest half
     * is canonical.
     */
    private static final Comparator<BlockPos> POSITION_ORDER =
            Comparator.comparingInt(BlockPos::getX).thenComparingInt(BlockPos::getY).thenComparingInt(BlockPos::getZ);
    private SiegeStructureResolver() {}
    // A structure is complete only when every member is loaded and describes the same structure.
    static ResolvedStructure resolve(ServerLevel level, BlockPos hitPos, BlockState hitState) {
        // Starts assuming completeness and clears the flag on the first failed check without
        // breaking out, so canonicalState is still found.
        Descriptor descriptor = describe(hitPos, hitState); BlockState canonicalState = null; boolean complete = true;
        for (BlockPos member : descriptor.members()) {
            // An unloaded member cannot be checked, so the structure counts as incomplete and its
            // state is not read.
            if (!level.isLoaded(member)) { complete = false; continue; }
            BlockState memberState = level.getBlockState(member); Descriptor memberDescriptor = describe(member, memberState);
            // A member fails when it is a different block or describes a different root or member
            // list, such as a door with one half replaced.
            if (memberState.getBlock() != descriptor.block() || !memberDescriptor.canonicalPos().equals(descriptor.canonicalPos())
                    || !memberDescriptor.members().equals(descriptor.members())) complete = false;
            if (member.equals(descriptor.canonicalPos())) canonicalState = memberState;
        }
        // Complete also requires the canonical member's state to have been read, so a canonical
        // position outside the members gives an incomplete result.
        return new ResolvedStructure(descriptor, complete && canonicalState != null, canonicalState);
    }
    static Descriptor describe(BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        // Gate shape comes from FortificationStructure, which supplies both the root and the
        // members.
        if (block instanceof ArcaneGateBlock) { FortificationStructure gate = FortificationStructure.of(pos, state); return descriptor(block, gate.root(), gate.members()); }
        // Either half of a door resolves to the lower half as root, so both halves give the same
        // descriptor.
        if (block instanceof DoorBlock) { BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos; return descriptor(block, lower, List.of(lower, lower.above())); }
        if (block instanceof DoublePlantBlock) { BlockPos lower = state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos; return descriptor(block, lower, List.of(lower, lower.above())); }
        // The foot is the root; a head facing north at z 5 puts the foot one block south at z 6,
        // and the head is found again one block north of the foot.
        if (block instanceof BedBlock) { BlockPos foot = state.getValue(BedBlock.PART) == BedPart.HEAD ? pos.relative(state.getValue(BedBlock.FACING).getOpposite()) : pos; BlockPos head = foot.relative(state.getValue(BedBlock.FACING)); return descriptor(block, foot, List.of(foot, head)); }
        // A double chest's root is the half that comes first in POSITION_ORDER, so halves at x 3
        // and x 4 both pick x 3.
        if (block instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) { BlockPos connected = ChestBlock.getConnectedBlockPos(pos, state); BlockPos canonical = POSITION_ORDER.compare(pos, connected) <= 0 ? pos : connected; return descriptor(block, canonical, List.of(pos, connected)); }
        return descriptor(block, pos, List.of(pos));
    }
    /**
     * Members are stored immutable and sorted, so lists built from different halves compare equal
     * in resolve.
     */
    private static Descriptor descriptor(Block block, BlockPos canonical, List<BlockPos> members) {
        ArrayList<BlockPos> normalized = new ArrayList<>(members.size());
        for (BlockPos member : members) normalized.add(member.immutable());
        normalized.sort(POSITION_ORDER);
        return new Descriptor(canonical.immutable(), List.copyOf(normalized), block);
    }
    record Descriptor(BlockPos canonicalPos, List<BlockPos> members, Block block) {}
    record ResolvedStructure(Descriptor descriptor, boolean complete, BlockState canonicalState) {}
}
