/*
 * Adds a per-state squire pose byte to illager render states, exposed through SquirePose so
 * extraction code can set it and SquireModelMixin can read it.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.SquirePose;

import net.minecraft.client.renderer.entity.state.IllagerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(IllagerRenderState.class)
abstract class SquireRenderStateMixin implements SquirePose {
    /**
     * It starts at -1, which SquireModelMixin treats as "no squire pose" and so leaves vanilla
     * arms alone.
     */
    @Unique private byte forest$pose = -1;

    @Override public byte forest$squireRenderPose() { return forest$pose; }

    @Override
    public void forest$squireRenderPose(byte value) { forest$pose = value; }
}
