/*
 * Adds two hooks on each cloud tick. At the start of a server tick, a cloud owned by a frost-witch
 * variant is tagged once and clamped. At the end, clouds tagged forest_spores_219 apply slowness
 * every tenth tick to nearby targets in line of sight. The frost tag marks a cloud as already
 * clamped, so the limits are applied only on the first tick that sees it.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.VariantKind;
import dev.braritec.rpg.creature.VariantState;
import dev.braritec.rpg.creature.Variants;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Spore clouds: slowness for visible targets within a small radius.
 *
 * <p>Clouds owned by a frost witch are capped in duration and radius and
 * shrink over time.</p>
 */
@Mixin(AreaEffectCloud.class)
abstract class SporeCloudMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void forest$boundFrostPuddle(CallbackInfo ci) {
        AreaEffectCloud cloud = (AreaEffectCloud) (Object) this;
        if (!cloud.level().isClientSide() && !cloud.entityTags().contains("forest_frost_219")
                && VariantState.kind(cloud.getOwner()) == VariantKind.FROST_WITCH) {
            cloud.addTag("forest_frost_219");
            // Math.min only lowers the value: a duration of 60 stays 60, while 600 drops to 100.
            cloud.setDuration(Math.min(cloud.getDuration(),
                    100));
            cloud.setRadius(Math.min(cloud.getRadius(),
                    2.0F));
            // At -0.02 per tick, a 2.0 radius shrinks to zero after 100 ticks, the same length as
            // the duration cap.
            cloud.setRadiusPerTick(-0.02F);
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void forest$occludedSpores(CallbackInfo ci) {
        AreaEffectCloud cloud = (AreaEffectCloud) (Object) this;
        // Client copies, dead clouds, off-beat ticks and untagged clouds all return before any
        // entity search.
        if (!(cloud.level() instanceof ServerLevel level) || !cloud.isAlive()
                || cloud.tickCount % 10 != 0
                || !cloud.entityTags().contains("forest_spores_219")) return;
        int checked = 0;
        // The search box is the cloud's box stretched one block up and down. The distance test
        // below narrows it to 2 blocks, since 4.0 is that distance squared.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                cloud.getBoundingBox().inflate(0, 1, 0))) {
            // At most 16 entities are examined per pulse, in the order the search returns them, so
            // in a crowd some targets within range can be missed.
            if (++checked > 16) break;
            if (cloud.distanceToSqr(target)
                    <= 4.0
                    && Variants.visible(level,
                            cloud.position().add(0, 0.3, 0), target.getEyePosition(), cloud)) {
                // A 40-tick slowness renewed every 10 ticks stays continuous while a target
                // remains, and the cloud is recorded as the effect's source.
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), cloud);
            }
        }
    }
}
