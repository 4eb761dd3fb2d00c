/*
 * Adds two head-of-method cancellations to the enderman: one vetoes any coordinate teleport while
 * tethered, and the other vetoes random teleport targets in the End. Both only ever force false,
 * and when their conditions fail vanilla decides.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.industry.FarmTether;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Restringe o teletransporte do Enderman: nenhum teletransporte enquanto preso
 * pelo FarmTether, e no End nenhum teletransporte aleatório para dentro de um
 * sítio "molting_garden". Espécie e dimensão são checadas antes do lookup.
 */
@Mixin(Enderman.class)
abstract class EndermanFarmTetherMixin {

	/**
	 * Covers every coordinate-teleport path, so a tethered enderman stays put whatever the target,
	 * and the false return reports the teleport as failed.
	 */
	@Inject(method = "teleport(DDD)Z", at = @At("HEAD"), cancellable = true)
	private void forest$bound(double x, double y, double z, CallbackInfoReturnable<Boolean> ci) {
		if (FarmTether.held((Enderman) (Object) this))
			ci.setReturnValue(false);
	}

	@Inject(method = "canRandomlyTeleportTo(DDD)Z", at = @At("HEAD"), cancellable = true)
	private void forest$garden(double x, double y, double z, CallbackInfoReturnable<Boolean> ci) {
		Enderman enderman = (Enderman) (Object) this;
		// Entities of another entity type built on this class are excluded, and these cheap checks
		// run first so non-End worlds never reach EcosRuntime.
		if (enderman.getType() != EntityTypes.ENDERMAN || !(enderman.level() instanceof ServerLevel level)
				|| level.dimension() != Level.END)
			return;
		BlockPos pos = BlockPos.containing(x, y, z);
		// A target in an unloaded chunk is left to vanilla instead of forcing a load for the site
		// lookup.
		if (!level.hasChunkAt(pos))
			return;
		EcosRuntime.Site site = EcosRuntime.site(level, pos);
		// A null site means the target lies in no site, so vanilla decides.
		if (site != null && site.kind().equals("molting_garden"))
			ci.setReturnValue(false);
	}
}
