/*
 * Adds ballista state to every Projectile through BallistaCarrier. Only arrows and shulker bullets
 * can be given a shot, and only shulker bullets an anchor target and expiry. The state is saved
 * after vanilla data under a schema number: 1 for valid, -1 for invalid. Loading resets the
 * fields, then validates them, and any failure marks the projectile invalid instead of throwing,
 * so the ballista tick hooks discard it later.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.siege.BallistaCarrier;
import dev.braritec.rpg.industry.siege.BallistaShot;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stores ballista data on arrows and shulker bullets and persists it with the entity. */
@Mixin(Projectile.class)
abstract class BallistaProjectileDataMixin implements BallistaCarrier {
    /**
     * Null means an ordinary projectile that no ballista hook touches.
     */
    @Unique private BallistaShot forest$ballista;
    /**
     * Set only when a load fails; assigning a new shot clears it.
     */
    @Unique private boolean forest$badBallista;
    @Unique private UUID forest$ballistaTarget;
    /**
     * Never negative once set, since both the setter and the loader reject values below zero.
     */
    @Unique private long forest$anchorUntil;

    @Override public BallistaShot forest$ballistaShot() { return forest$ballista; }
    @Override public boolean forest$ballistaInvalid() { return forest$badBallista; }
    @Override public UUID forest$ballistaTarget() { return forest$ballistaTarget; }
    @Override public long forest$ballistaAnchorUntil() { return forest$anchorUntil; }

    @Override
    public void forest$ballistaShot(BallistaShot shot) {
        // The check uses the concrete Arrow class, so other AbstractArrow subclasses such as
        // spectral arrows are rejected, and so is a null shot.
        if (shot == null || !((Object) this instanceof Arrow || (Object) this instanceof ShulkerBullet))
            throw new IllegalArgumentException("Ballista native projectile type");
        forest$ballista = shot;
        forest$badBallista = false;
    }

    @Override public void forest$ballistaTarget(UUID target, long until) {
        // A rejected call leaves the previous target and expiry unchanged.
        if (!((Object) this instanceof ShulkerBullet) || target == null || until < 0L)
            throw new IllegalArgumentException("Ballista anchor identity");
        forest$ballistaTarget = target;
        forest$anchorUntil = until;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void save(ValueOutput out, CallbackInfo ci) {
        if (forest$ballista != null) {
            // Target and expiry are written only when a target exists, so a ballista arrow saves
            // just the schema and the shot.
            out.putInt("forest_ballista_schema", 1);
            out.store("forest_ballista_shot", BallistaShot.CODEC, forest$ballista);
            if (forest$ballistaTarget != null) {
                out.putString("forest_ballista_target", forest$ballistaTarget.toString());
                out.putLong("forest_ballista_until", forest$anchorUntil);
            }
        } else if (forest$badBallista) {
            // A rejected schema is never rewritten as a valid shot.
            out.putInt("forest_ballista_schema", -1);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void load(ValueInput in, CallbackInfo ci) {
        // Reset first so a rejected load leaves the projectile marked invalid.
        forest$ballista = null;
        forest$ballistaTarget = null;
        forest$badBallista = false;
        Optional<Integer> schema = in.getInt("forest_ballista_schema");
        // With no schema key the projectile is ordinary: it has no shot and is not marked invalid.
        if (schema.isEmpty()) return;

        try {
            // Because && binds tighter than ||, this reads as schema != 1 || (neither Arrow nor
            // ShulkerBullet); for example, schema 2 on an arrow and schema 1 on a trident both
            // throw.
            if (schema.get() != 1 || !((Object) this instanceof Arrow)
                    && !((Object) this instanceof ShulkerBullet))
                throw new IllegalArgumentException("Ballista projectile schema");
            // orElseThrow raises NoSuchElementException when the shot is absent or fails to
            // decode, and the catch below handles it.
            forest$ballista = in.read("forest_ballista_shot", BallistaShot.CODEC).orElseThrow();
            if ((Object) this instanceof ShulkerBullet) {
                // A missing target yields "", which UUID.fromString rejects; a missing expiry
                // defaults to -1 and is rejected on the next line.
                forest$ballistaTarget = UUID.fromString(in.getStringOr("forest_ballista_target", ""));
                forest$anchorUntil = in.getLongOr("forest_ballista_until", -1L);
                if (forest$anchorUntil < 0L) throw new IllegalArgumentException("Ballista anchor expiry");
            }
        } catch (RuntimeException invalid) {
            // Any RuntimeException during decoding ends here and marks the projectile invalid
            // instead of aborting the entity's load.
            forest$ballista = null;
            forest$ballistaTarget = null;
            forest$badBallista = true;
        }
    }
}
