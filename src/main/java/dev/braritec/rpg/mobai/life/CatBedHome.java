/*
 * Picks and checks bed homes for tamed cats. choose scans loaded blocks around the cat for bed
 * heads and tries them nearest first. It returns the first complete bed that the caller's
 * predicate and territory CONTROL rights allow, at the cat and at both bed halves, and that the
 * cat can fully path to. bind records the choice in LivingWorldState. intact lets callers confirm
 * that a stored home still names a whole bed.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.Path;

/** Bounded bed-home selection and validation for tamed cats. */
public final class CatBedHome {
    private CatBedHome() {
    }

    public static BlockPos choose(ServerPlayer player, Cat cat, Predicate<BlockPos> localPermission) {
        ServerLevel level = player.level();
        String dimension = level.dimension().identifier().toString();
        // The player must own the cat, share its level, be within 6.5 blocks (42.25 squared) and
        // not be spectating. The lobby and arena dimensions are excluded.
        if (player.isSpectator() || !cat.isOwnedBy(player) || cat.level() != level
                || cat.distanceToSqr(player) > 42.25D
                || dimension.equals("braritec_rpg:official_lobby") || dimension.equals("braritec_rpg:official_arena")) {
            return null;
        }
        ArrayList<BlockPos> candidates = new ArrayList<>();
        // Scans an 11x5x11 box around the cat and collects only loaded bed heads.
        for (BlockPos pos : BlockPos.betweenClosed(cat.blockPosition().offset(-5, -2, -5), cat.blockPosition().offset(5, 2, 5))) {
            if (!level.isLoaded(pos)) continue;
            BlockState block = level.getBlockState(pos);
            if (block.getBlock() instanceof BedBlock && block.getValue(BedBlock.PART) == BedPart.HEAD) {
                candidates.add(pos.immutable());
            }
        }
        candidates.sort(Comparator.comparingDouble(cat.blockPosition()::distSqr));
        for (BlockPos head : candidates) {
            BlockState state = level.getBlockState(head);
            // The foot lies one block opposite FACING from the head. It must be the same bed
            // block, marked FOOT and facing the same way, or the candidate is skipped.
            BlockPos foot = head.relative(state.getValue(BedBlock.FACING).getOpposite());
            if (!level.isLoaded(foot) || !level.getBlockState(foot).is(state.getBlock())
                    || level.getBlockState(foot).getValue(BedBlock.PART) != BedPart.FOOT
                    || level.getBlockState(foot).getValue(BedBlock.FACING) != state.getValue(BedBlock.FACING)) continue;
            try {
                // A refusal from the local predicate skips only this bed. A territory refusal or
                // any runtime failure ends the whole search with null.
                if (!localPermission.test(cat.blockPosition()) || !localPermission.test(head) || !localPermission.test(foot)) continue;
                if (!TerritoryCompatibility.allows(level, cat.blockPosition(), player.getUUID(), TerritoryCompatibility.Action.CONTROL)
                        || !TerritoryCompatibility.allows(level, head, player.getUUID(), TerritoryCompatibility.Action.CONTROL)
                        || !TerritoryCompatibility.allows(level, foot, player.getUUID(), TerritoryCompatibility.Action.CONTROL)) return null;
            } catch (RuntimeException failure) {
                return null;
            }
            // Only beds the cat can reach with a full path are returned; unreachable ones fall
            // through to the next candidate.
            if (LoadedMobNavigation.loaded(cat, head)) {
                Path path = cat.getNavigation().createPath(head, 1);
                if (path != null && path.canReach()) {
                    return head;
                }
            }
        }
        return null;
    }

    public static void bind(Cat cat, BlockPos bed) {
        // Stores an immutable position in the cat's current dimension. It then clears the target,
        // sitting state and navigation so the cat is free to move.
        LivingWorldState.of(cat).bedHome = GlobalPos.of(cat.level().dimension(), bed.immutable());
        cat.setTarget(null);
        cat.setOrderedToSit(false);
        cat.setInSittingPose(false);
        cat.getNavigation().stop();
    }

    public static boolean intact(Cat cat, String dimension, BlockPos home) {
        GlobalPos bed = LivingWorldState.of(cat).bedHome;
        // An absent home, or one that names a different position or dimension, counts as intact.
        // false is returned only when the queried home is the cat's stored one and is broken or
        // cannot be checked.
        if (bed == null || !bed.pos().equals(home) || !bed.dimension().identifier().toString().equals(dimension)) return true;
        // A home in another dimension, or in an unloaded chunk, counts as not intact.
        if (!cat.level().dimension().equals(bed.dimension()) || !cat.level().isLoaded(home)) return false;
        BlockState state = cat.level().getBlockState(home);
        if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.HEAD) return false;
        BlockPos foot = home.relative(state.getValue(BedBlock.FACING).getOpposite());
        return cat.level().isLoaded(foot) && cat.level().getBlockState(foot).is(state.getBlock())
                && cat.level().getBlockState(foot).getValue(BedBlock.PART) == BedPart.FOOT
                && cat.level().getBlockState(foot).getValue(BedBlock.FACING) == state.getValue(BedBlock.FACING);
    }

    public static void missing(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("companion.braritec_rpg.bed_unavailable"));
    }
}
