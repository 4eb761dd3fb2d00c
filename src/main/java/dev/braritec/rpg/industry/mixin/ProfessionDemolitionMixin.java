/*
 * Credits a player for blocks their explosion actually removed. Before the original destroys
 * anything, it records up to 512 affected positions that count as ordinary and eligible.
 * Afterwards it counts which of those are now air and reports that count.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.ProfessionDemolition;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;

/** Captures the vanilla demolition set before it is destroyed. */
@Mixin(ServerExplosion.class)
abstract class ProfessionDemolitionMixin {
    @WrapMethod(method = "interactWithBlocks")
    private void forest$completedDemolition(List<BlockPos> affected, Operation<Void> original) {
        ServerExplosion self = (ServerExplosion) (Object) this;
        LivingEntity source = self.getIndirectSourceEntity();
        HashSet<BlockPos> recognized = new HashSet<>();
        // This must run before original.call, because the block states checked here are gone
        // afterwards.
        if (source instanceof ServerPlayer player)
            for (BlockPos position : affected)
                if (recognized.size() < 512 && ProfessionDemolition.ordinary(self.level().getBlockState(position))
                        && ProfessionDemolition.eligible(player, position))
                    recognized.add(position.immutable());
        original.call(affected);
        if (source instanceof ServerPlayer player) {
            // Only positions that became air count, so blocks the blast left standing are
            // excluded.
            int cleared = (int) recognized.stream().filter(position -> self.level().getBlockState(position).isAir()).count();
            ProfessionDemolition.cleared(player, cleared);
        }
    }
}
