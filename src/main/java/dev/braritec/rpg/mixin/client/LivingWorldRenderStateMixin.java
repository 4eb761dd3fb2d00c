/*
 * Gives every living entity render state a pose byte, written through the setter and read by the
 * illager, llama, magma cube and spider model mixins.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.LivingWorldPose;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores the Living World pose that the model mixins read. */
@Mixin(LivingEntityRenderState.class)
abstract class LivingWorldRenderStateMixin implements LivingWorldPose.RenderState {
	/**
	 * Defaults to 0, which none of the model mixins act on.
	 */
	@Unique private byte forest$pose;

	@Override
	public byte forest$livingRenderPose() {
		return forest$pose;
	}

	@Override
	public void forest$livingRenderPose(byte pose) {
		forest$pose = pose;
	}
}
