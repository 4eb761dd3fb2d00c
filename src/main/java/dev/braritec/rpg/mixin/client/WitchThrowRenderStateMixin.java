/*
 * Adds a boolean "preparing throw" flag to witch render states through WitchThrowPose. It is
 * written during extraction and read by the item layer mixin.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.WitchThrowPose;

import net.minecraft.client.renderer.entity.state.WitchRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(WitchRenderState.class)
abstract class WitchThrowRenderStateMixin implements WitchThrowPose {
    /**
     * It defaults to false, so states that never receive a value render with the vanilla item
     * transform.
     */
    @Unique private boolean forest$preparing;

    @Override public boolean forest$preparingThrow() { return forest$preparing; }

    @Override
    public void forest$preparingThrow(boolean value) { forest$preparing = value; }
}
