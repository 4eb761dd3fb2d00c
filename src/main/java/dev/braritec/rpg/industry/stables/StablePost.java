/*
 * Static checks that decide whether a fence block counts as a stable post and where animals may
 * stand around it. valid needs the whole surrounding 9x5x9 box loaded, a fence on a full block,
 * hay within three blocks and at least one free stand. stands tests four points two blocks out,
 * and access adds a StableService.access check on every block of the box.
 */
package dev.braritec.rpg.industry.stables;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;

public final class StablePost {

    public static boolean valid(ServerLevel level, BlockPos post) {
        for (BlockPos position : BlockPos.betweenClosed(post.offset(-4, -1, -4), post.offset(4, 3, 4))) {
            if (!level.hasChunkAt(position)) return false;
        }
        if (!level.getBlockState(post).is(BlockTags.FENCES) || !level.getBlockState(post.below()).isSolidRender()) {
            return false;
        }
        boolean storage = false;
        // The hay search covers a 7x3x7 box centred on the post.
        for (BlockPos position : BlockPos.betweenClosed(post.offset(-3, -1, -3), post.offset(3, 1, 3))) {
            if (level.getBlockState(position).is(Blocks.HAY_BLOCK)) { storage = true; break; }
        }
        return storage && !stands(level, post).isEmpty();
    }

    public static List<BlockPos> stands(ServerLevel level, BlockPos post) {
        List<BlockPos> result = new ArrayList<>();
        // A stand is two blocks north, south, east or west; the 3x3 layer below it must be solid
        // and the two 3x3 layers at and above it must be air, all in loaded chunks.
        for (BlockPos center : List.of(post.north(2), post.south(2), post.east(2), post.west(2))) {
            boolean clear = true;
            for (BlockPos position : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
                if (!level.hasChunkAt(position) || (position.getY() < center.getY()
                        ? !level.getBlockState(position).isSolidRender() : !level.getBlockState(position).isAir())) {
                    clear = false; break;
                }
            }
            if (clear) result.add(center);
        }
        return result;
    }

    public static boolean access(ServerPlayer player, BlockPos post) {
        if (!valid(player.level(), post)) return false;
        // Every block in the box must be accessible to the player, not just the post itself.
        for (BlockPos position : BlockPos.betweenClosed(post.offset(-4, -1, -4), post.offset(4, 3, 4))) {
            if (!StableService.access(player, position)) return false;
        }
        return true;
    }

    private StablePost() {}
}
