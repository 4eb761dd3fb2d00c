/*
 * Gives season worlds their own seed and game rules. The seed is substituted in two places: in the
 * constructor, where vanilla reads the WorldOptions seed, and in getSeed at runtime. Game rules
 * are copied from the server once per level, on the first request, with season overrides applied,
 * and the copy is cached.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.season.SeasonMode;
import dev.braritec.rpg.industry.season.SeasonWorlds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
abstract class SeasonLevelMixin {
	/**
	 * Null until the first getGameRules call on a season level. The same object is returned
	 * afterwards, so later changes to the server's rules do not reach this level.
	 */
	@Unique private GameRules forest$seasonRules;

	@Inject(method = "getSeed", at = @At("HEAD"), cancellable = true)
	private void forest$seed(CallbackInfoReturnable<Long> ci) {
		ServerLevel level = (ServerLevel) (Object) this;
		// Managed season worlds report their season seed instead of the server's.
		if (SeasonWorlds.managed(level)) ci.setReturnValue(SeasonWorlds.seed(level.getServer(), level.dimension(), 0L));
	}

	@WrapOperation(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/WorldOptions;seed()J"))
	private long forest$constructorSeed(WorldOptions options, Operation<Long> original) {
		ServerLevel level = (ServerLevel) (Object) this;
		// Every ServerLevel built goes through this, and the original seed is still read and
		// handed to SeasonWorlds.seed.
		return SeasonWorlds.seed(level.getServer(), level.dimension(), original.call(options));
	}

	@Inject(method = "getGameRules", at = @At("HEAD"), cancellable = true)
	private void forest$rules(CallbackInfoReturnable<GameRules> ci) {
		ServerLevel level = (ServerLevel) (Object) this;
		SeasonMode mode = SeasonMode.of(level.dimension());
		if (mode == null) return;
		if (forest$seasonRules == null) {
			// The copy is taken from the server's rules as they stand at the first call, using
			// this level's enabled features.
			forest$seasonRules = level.getServer().getGameRules().copy(level.enabledFeatures());
			forest$seasonRules.set(GameRules.PVP, true, null);
			// Natural regeneration is disabled only in UHC mode; every other season mode keeps it.
			forest$seasonRules.set(GameRules.NATURAL_HEALTH_REGENERATION, mode != SeasonMode.UHC, null);
			forest$seasonRules.set(GameRules.KEEP_INVENTORY, false, null);
			forest$seasonRules.set(GameRules.SPAWN_MOBS, true, null);
			forest$seasonRules.set(GameRules.SPAWN_MONSTERS, true, null);
		}
		ci.setReturnValue(forest$seasonRules);
	}
}
