/*
 * Cancels Sheep.shear at its start whenever ColonyCommit reports the sheep's UUID as locked, so a
 * shear attempt leaves a locked sheep untouched.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Sheep.class)
public abstract class ColonySheepFenceMixin {
	@Inject(method = "shear", at = @At("HEAD"), cancellable = true)
	private void fence(ServerLevel level, SoundSource source, ItemStack tool, CallbackInfo callback) {
		// The lock is keyed by entity UUID, the same check ColonyProductionMixin uses to skip a
		// locked sheep's tick.
		if (ColonyCommit.entityLocked(level, ((Sheep) (Object) this).getUUID()))
			callback.cancel();
	}
}
