/*
 * Removes guarded positions from an explosion's block list before the vanilla block handling runs.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.utility.UtilityWorldOps;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerExplosion.class)
abstract class UtilityExplosionGuardMixin {
   @WrapMethod(method = "interactWithBlocks")
   private void protect(List<BlockPos> positions, Operation<Void> original) {
      ServerLevel level = ((ServerExplosion)(Object)this).level();
      // Positions for which UtilityWorldOps.guard returns true are dropped. For example, 10
      // positions with 3 guarded leave 7 to be handled.
      original.call(positions.stream().filter(pos -> !UtilityWorldOps.guard(level, pos)).toList());
   }
}
