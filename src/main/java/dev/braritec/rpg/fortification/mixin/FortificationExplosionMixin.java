/*
 * Replaces the block list an explosion is about to act on with the list that
 * FortificationExplosion.filter returns, passing the explosion itself as context.
 */
package dev.braritec.rpg.fortification.mixin;

import dev.braritec.rpg.fortification.FortificationExplosion;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ServerExplosion.class)
abstract class FortificationExplosionMixin {

    /**
     * Filtra os blocos atingidos pela explosao com base na durabilidade estrutural.
     */
    @ModifyVariable(method = "interactWithBlocks", at = @At("HEAD"), argsOnly = true)
    private List<BlockPos> forest$durability(List<BlockPos> blocks) {
        // The cast through Object lets the mixin treat itself as the target ServerExplosion
        // instance.
        ServerExplosion e = (ServerExplosion) (Object) this;
        return FortificationExplosion.filter(e, blocks);
    }
}
