/*
 * After a chunk stores a new block state, this clears the damage recorded for a fortification
 * structure when one of its blocks has been replaced by a different block.
 */
package dev.braritec.rpg.fortification.mixin;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationRules;
import dev.braritec.rpg.fortification.FortificationStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
abstract class FortificationReplacementMixin {

    /** Limpa o dano registrado na raiz da estrutura quando um bloco de fortificacao e substituido por outro. */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void forest$reset(BlockPos p, BlockState placed, int flags,
            CallbackInfoReturnable<BlockState> ci) {
        // setBlockState returns the previous state, which can be null and is then skipped. Reading
        // it at RETURN means the chunk already holds the new block.
        BlockState old = ci.getReturnValue();
        LevelChunk chunk = (LevelChunk) (Object) this;
        // A same-block change, such as a property update, keeps the damage; only a change of block
        // type counts. The rules are tested on the old state because the new block may not be a
        // fortification block.
        if (old != null && old.getBlock() != placed.getBlock()
                && FortificationRules.applies(old)
                && FortificationHooks.ready()
                && chunk.getLevel() instanceof ServerLevel l) {
            // The root is derived from the position and the old state, since that state still
            // describes the structure being cleared.
            FortificationHooks.get()
                    .clear(l, FortificationStructure.of(p, old).root());
        }
    }
}
