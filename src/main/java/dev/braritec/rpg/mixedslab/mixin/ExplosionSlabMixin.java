/*
 * Makes explosions treat a mixed slab as only as resistant as its weaker half. The explosion
 * resistance of the slab block behind each of its two half properties replaces the vanilla lookup
 * for the combined block.
 */
package dev.braritec.rpg.mixedslab.mixin;

import dev.braritec.rpg.mixedslab.MixedSlabBlock;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ExplosionDamageCalculator.class)
abstract class ExplosionSlabMixin {
    @Inject(method = "getBlockExplosionResistance", at = @At("HEAD"), cancellable = true)
    private void forest$resistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state,
                                   FluidState fluid,
                                   CallbackInfoReturnable<Optional<Float>> ci) {
        // With halves of resistance 6.0 and 3.0, the result is Optional.of(3.0), so the blast
        // breaks the block as easily as the softer material alone. Other blocks fall through to
        // the vanilla calculation.
        if (state.getBlock() instanceof MixedSlabBlock) {
            ci.setReturnValue(Optional.of(Math.min(
                    state.getValue(MixedSlabBlock.FIRST).slab().getExplosionResistance(),
                    state.getValue(MixedSlabBlock.SECOND).slab().getExplosionResistance())));
        }
    }
}
