/*
 * Finds and validates straw beds used as camp spots. head resolves either clicked half to the head
 * position, intact requires both halves to be present, loaded, matching in facing and unoccupied,
 * and allowed checks the bed rule at that spot. consume repeats both checks and then removes the
 * head block, so a bed that changed since the camp began is never taken.
 */
package dev.braritec.rpg.rest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class StrawBedCamp {
    private StrawBedCamp() {
    }

    public static BlockPos head(ServerLevel level, BlockPos clicked) {
        if (!level.hasChunkAt(clicked)) {
            return null;
        }
        BlockState state = level.getBlockState(clicked);
        if (!state.is(Blocks.STRAW_BED)) {
            return null;
        }
        // A clicked foot reaches the head by stepping one block along FACING; a clicked head is
        // used as is.
        BlockPos head = state.getValue(AbstractBedBlock.PART) == BedPart.HEAD
                ? clicked : clicked.relative(state.getValue(AbstractBedBlock.FACING));
        // Even the head is rejected when the bed is broken or occupied, so callers get null
        // instead of a half bed.
        return intact(level, head) ? head.immutable() : null;
    }

    public static boolean intact(ServerLevel level, BlockPos head) {
        if (!level.hasChunkAt(head)) {
            return false;
        }
        BlockState state = level.getBlockState(head);
        if (!state.is(Blocks.STRAW_BED)
                || state.getValue(AbstractBedBlock.PART) != BedPart.HEAD
                || state.getValue(AbstractBedBlock.OCCUPIED)) {
            return false;
        }
        Direction facing = state.getValue(AbstractBedBlock.FACING);
        // The foot sits one block opposite the facing direction from the head, and must share that
        // facing to count as the same bed.
        BlockPos foot = head.relative(facing.getOpposite());
        if (!level.hasChunkAt(foot)) {
            return false;
        }
        BlockState other = level.getBlockState(foot);
        return other.is(Blocks.STRAW_BED)
                && other.getValue(AbstractBedBlock.PART) == BedPart.FOOT
                && other.getValue(AbstractBedBlock.FACING) == facing
                && !other.getValue(AbstractBedBlock.OCCUPIED);
    }

    public static boolean allowed(ServerLevel level, BlockPos head) {
        BedRule rule = ((AbstractBedBlock) Blocks.STRAW_BED).getBedRule(level, head);
        // Beds whose rule destroys them on use or never permits sleep are refused as camp spots.
        return !rule.destroyOnUse() && rule.canSleep() != BedRule.Rule.NEVER;
    }

    /**
     * Only the head block is set to air; the result is true only if that block change went through
     * after both checks passed.
     */
    public static boolean consume(ServerLevel level, BlockPos head) {
        return intact(level, head)
                && allowed(level, head)
                && level.setBlockAndUpdate(head, Blocks.AIR.defaultBlockState());
    }
}
