/*
 * Gives shulker bullets tagged forest.anchor.field a stationary life. They skip normal homing
 * flight, tick only base entity logic and the anchor behaviour, and expire after a lifetime
 * counted in ticks. Hits on living entities are reported to the anchor logic. The remaining life
 * is saved and restored with the entity.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.ShulkerAnchors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShulkerBullet.class)
abstract class BreakableAnchorMixin {
    /**
     * Remaining server ticks, starting at 100, about five seconds at 20 ticks per second.
     */
    @Unique private int forest$anchorLife = 100;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void stationaryAnchor(CallbackInfo ci) {
        ShulkerBullet b = (ShulkerBullet) (Object) this;
        if (!b.entityTags().contains("forest.anchor.field")) return;
        b.baseTick();
        if (b.level() instanceof ServerLevel l) {
            // Because of the pre-decrement, a fresh anchor is discarded on its 100th server tick,
            // and a loaded value of 0 is discarded on the first.
            if (--forest$anchorLife <= 0) b.discard();
            else ShulkerAnchors.tick(b, l);
        }
        // Cancelling skips the bullet's own tick for tagged bullets on both sides; on the client
        // only baseTick runs.
        ci.cancel();
    }

    @Inject(method = "onHitEntity", at = @At("TAIL"))
    private void arrival(EntityHitResult hit, CallbackInfo ci) {
        // Runs after the normal hit handling for every bullet, tagged or not.
        if (hit.getEntity() instanceof LivingEntity target) {
            ShulkerAnchors.arrive((ShulkerBullet) (Object) this, target);
        }
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void saveAnchor(ValueOutput out, CallbackInfo ci) {
        if (((ShulkerBullet) (Object) this).entityTags().contains("forest.anchor.field")) {
            out.putInt("forest_anchor_life", forest$anchorLife);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void loadAnchor(ValueInput in, CallbackInfo ci) {
        // A missing key defaults to 100, and saved values are clamped to the range 0 to 100.
        forest$anchorLife = Math.clamp(in.getIntOr("forest_anchor_life", 100), 0, 100);
    }
}
