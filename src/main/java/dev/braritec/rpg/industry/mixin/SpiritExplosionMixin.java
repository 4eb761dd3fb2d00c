/*
 * Empties the list of blocks an explosion acts on whenever the explosion happens in a level that
 * SpiritWorld manages. No block there is broken or dropped.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.spirit.SpiritWorld;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerExplosion.class)
abstract class SpiritExplosionMixin {
    @WrapMethod(method = "interactWithBlocks")
    private void forest$noStructureDrops(List<BlockPos> positions, Operation<Void> original) {
        // The original method still runs, only with an empty list. Anything it does besides
        // handling the listed blocks still happens.
        original.call(SpiritWorld.managed(((ServerExplosion) (Object) this).level()) ? List.of() : positions);
    }
}
