/*
 * Overrides the destroy speed a block state reports, taking the value from FortificationRules for
 * the states those rules cover.
 */
package dev.braritec.rpg.fortification.mixin;

import dev.braritec.rpg.fortification.FortificationRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class FortificationHardnessMixin {

    /**
     * Substitui a dureza de blocos quebraveis de fortificacao pela definida nas regras.
     */
    @Inject(method = "getDestroySpeed", at = @At("RETURN"), cancellable = true)
    private void forest$hardness(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Float> ci) {
        BlockState s = (BlockState) (Object) this;
        // Runs at RETURN, after vanilla has computed its value. A result of zero or below (0 for
        // instant breaks, -1 for unbreakable blocks such as bedrock) is kept, so only blocks that
        // already take time to break get the rule hardness.
        if (ci.getReturnValueF() > 0.0F && FortificationRules.applies(s)) {
            ci.setReturnValue(FortificationRules.hardness(s));
        }
    }
}
