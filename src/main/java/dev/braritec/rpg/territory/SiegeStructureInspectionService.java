/*
 * Answers what block structure a player is looking at and how damaged it is from sieges. A ray
 * pick finds the block, the block must lie in an active claim, and SiegeStructureResolver groups
 * it with its other parts. The damage is then read from SiegeDamageState using the structure's
 * canonical position and the block id, so every part of a multi-block structure shows the same
 * numbers.
 */
package dev.braritec.rpg.territory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class SiegeStructureInspectionService {
    private SiegeStructureInspectionService() {}
    /**
     * Returns null for a miss, an unloaded or unclaimed block, air, an incomplete structure or an
     * unbreakable tier; otherwise it returns the structure's integrity.
     */
    public static Integrity inspect(ServerPlayer player, double maximumDistance) {
        // The pick ignores fluids and uses a partial tick of zero, so it hits the first solid
        // block within the distance.
        HitResult hit = player.pick(maximumDistance, 0F, false);
        if (!(hit instanceof BlockHitResult blockHit)) return null;
        BlockPos hitPos = blockHit.getBlockPos();
        if (!player.level().isLoaded(hitPos) || BeaconClaimService.activeClaim(player.level(), hitPos) == null) return null;
        BlockState hitState = player.level().getBlockState(hitPos);
        if (hitState.isAir()) return null;
        SiegeStructureResolver.ResolvedStructure structure = SiegeStructureResolver.resolve(player.level(), hitPos, hitState);
        // A partly loaded or mismatched structure gives no reading, rather than one taken from
        // just some of its parts.
        if (!structure.complete() || structure.canonicalState() == null) return null;
        // Damage is keyed by the canonical root, not by the block looked at, so the upper half of
        // a door reads the same entry as its lower half.
        BlockPos root = structure.descriptor().canonicalPos();
        String blockId = BuiltInRegistries.BLOCK.getKey(structure.canonicalState().getBlock()).toString();
        SiegeTierRules.Tier tier = SiegeTierRules.tier(structure.canonicalState());
        if (tier == SiegeTierRules.Tier.UNBREAKABLE) return null;
        SiegeDamageState.DamageView damage = SiegeDamageState.get(player.level().getServer())
                .view(BeaconClaimService.dimension(player.level()), root, blockId, System.currentTimeMillis());
        // lookedAt keeps the exact hit block while root names the whole structure; memberCount is
        // the number of blocks in it, such as 2 for a bed.
        return new Integrity(root, hitPos.immutable(), structure.canonicalState().getBlock().getDescriptionId(),
                damage.accumulatedHalfUnits(), tier.requiredHalfUnits(), damage.repairsAtMillis(),
                structure.descriptor().members().size());
    }
    public record Integrity(BlockPos root, BlockPos lookedAt, String blockTranslationKey, int damageHalfUnits,
                            int requiredHalfUnits, long repairsAtMillis, int memberCount) {}
}
