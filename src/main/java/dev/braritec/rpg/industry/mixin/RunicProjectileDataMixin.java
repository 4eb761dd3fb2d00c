/*
 * Attaches a saved turret-shot record to any projectile, but accepts one only on a splash potion.
 * The setter is the only way to attach a shot. Saving writes a schema marker and the encoded shot.
 * Loading rebuilds both fields from that marker, and when the stored data cannot be used it sets
 * the invalid flag instead of throwing.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.turret.RunicProjectileCarrier;
import dev.braritec.rpg.industry.turret.TurretShot;

import java.util.Optional;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
abstract class RunicProjectileDataMixin implements RunicProjectileCarrier {
	/**
	 * Null means no shot is attached; whenever a shot is set, the invalid flag beside it is
	 * cleared.
	 */
	@Unique private TurretShot forest$runic;
	@Unique private boolean forest$invalidRunic;
	@Override public TurretShot forest$runicShot() { return forest$runic; }
	@Override public boolean forest$runicInvalid() { return forest$invalidRunic; }
	@Override public void forest$runicShot(TurretShot value) {
		// Both a non-splash projectile and a null value are rejected, so this setter can never
		// clear an attached shot.
		if (!((Object) this instanceof ThrownSplashPotion) || value == null) throw new IllegalArgumentException("Runic authority requires a native splash projectile");
		forest$runic = value; forest$invalidRunic = false;
	}

	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void save(ValueOutput output, CallbackInfo ci) {
		if (forest$runic != null) {
			output.putInt("forest_runic_schema", 1);
			output.store("forest_runic_shot", TurretShot.CODEC, forest$runic);
		} else if (forest$invalidRunic) output.putInt("forest_runic_schema", -1);
	}
	@Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
	private void load(ValueInput input, CallbackInfo ci) {
		// Both fields are reset first, so a projectile reloaded without the marker carries no
		// stale shot or flag.
		forest$runic = null; forest$invalidRunic = false;
		Optional<Integer> version = input.getInt("forest_runic_schema");
		if (version.isEmpty()) return;
		try {
			// Any schema other than 1 (including -1) lands in the catch and sets the invalid flag,
			// as does a non-splash projectile; a missing or undecodable shot does the same through
			// orElseThrow.
			if (version.get() != 1 || !((Object) this instanceof ThrownSplashPotion)) throw new IllegalArgumentException("Runic schema");
			forest$runic = input.read("forest_runic_shot", TurretShot.CODEC).orElseThrow();
		} catch (RuntimeException invalid) { forest$invalidRunic = true; }
	}
}
