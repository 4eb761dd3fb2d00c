/*
 * Replaces the entity-hit behaviour of snowballs that carry one of two entity tags. A first-stone
 * snowball hands its impact to StoneFlight on the server and skips vanilla's entity hit on both
 * sides. A bestiary-bolt snowball skips vanilla's entity hit. Every impact of a bolt, whether
 * block or entity, goes to BestiaryBolts from onHit.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.creature.bestiary.BestiaryBolts;
import dev.braritec.rpg.creature.bestiary.StoneFlight;

import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Snowball.class)
abstract class StoneFlightHitMixin {
    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void forest$stoneImpact(EntityHitResult hit, CallbackInfo ci) {
        var stone = (Snowball) (Object) this;
        // The first-stone tag is tested first. A snowball carrying both tags takes only the
        // StoneFlight branch here, yet onHit below still sends it to BestiaryBolts.
        if (stone.entityTags().contains("forest_first_stone_v1")) {
            if (!stone.level().isClientSide()) StoneFlight.impact(stone, hit.getEntity());
            // The cancel happens on the client too, so clients never apply vanilla's snowball hit
            // to these stones.
            ci.cancel();
        } else if (stone.entityTags().contains("forest_bestiary_bolt_v1")) ci.cancel();
    }

    @Inject(method = "onHit", at = @At("HEAD"))
    private void forest$canonicalImpact(HitResult hit, CallbackInfo ci) {
        var bolt = (Snowball) (Object) this;
        // Runs at HEAD of onHit, before the entity or block handling that follows it in vanilla.
        if (!bolt.level().isClientSide() && bolt.entityTags().contains("forest_bestiary_bolt_v1"))
            BestiaryBolts.impact(bolt, hit);
    }
}
