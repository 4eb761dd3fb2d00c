/*
 * Makes pistons treat two kinds of block as immovable by cancelling isPushable with false: arcane
 * gate blocks, and fortification blocks whose structure has recorded damage.
 */
package dev.braritec.rpg.fortification.mixin;

import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationRules;
import dev.braritec.rpg.fortification.FortificationStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PistonBaseBlock.class)
abstract class FortificationPistonMixin {

    /** Portoes arcanos e fortificacao danificada nao podem ser empurrados ou puxados por pistoes. */
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private static void forest$damaged(BlockState s, Level l, BlockPos p, Direction d,
            boolean destroy, Direction from, CallbackInfoReturnable<Boolean> ci) {
        // Arcane gates are refused on any level. The damage test needs a ServerLevel, ready hooks
        // and a state the rules cover; short-circuiting means get() is called only after ready()
        // is true. Damage is looked up by the structure root derived from the pushed position, not
        // by the position itself, and any value above zero blocks the move.
        if (s.getBlock() instanceof ArcaneGateBlock
                || l instanceof ServerLevel server && (FortificationHooks.ready()
                        && FortificationRules.applies(s)
                        && FortificationHooks.get()
                                .damage(server,
                                        FortificationStructure.of(p, s).root(),
                                        s) > 0)) {
            // Setting false at HEAD skips vanilla's own pushability checks entirely; in every
            // other case the original method runs unchanged.
            ci.setReturnValue(false);
        }
    }
}
