/*
 * Adds two creeper behaviors. At the end of every tick, it forwards the creeper to
 * LivingFuseSignals, and ice-trait creepers show snowflakes while their fuse burns. At the start
 * of the explosion, ice-trait creepers draw a snowflake ring. The spore variant replaces the
 * normal blast with a weak explosion plus a spore cloud. The ice ring runs before the variant
 * check, so a creeper that is both ice and spore gets both.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.VariantKind;
import dev.braritec.rpg.creature.VariantState;
import dev.braritec.rpg.creature.bestiary.BestiaryAttackGoal;
import dev.braritec.rpg.creature.bestiary.CanonicalProfiles;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.mobai.life.LivingFuseSignals;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Creeper.class)
abstract class SporeCreeperMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$iceFuse(CallbackInfo callback) {
        Creeper creeper = (Creeper) (Object) this;
        // This runs every tick on both client and server, before any of the filters below.
        LivingFuseSignals.tick(creeper);
        // Particles only go out from the server, for visible creepers, every sixth tick (tickCount
        // 0, 6, 12, …), and only while swelling is above zero.
        if (!(creeper.level() instanceof ServerLevel level) || creeper.isInvisible() || creeper.tickCount % 6 != 0
                || creeper.getSwelling(1F) <= 0F) return;
        CanonicalProfiles.Definition profile = CanonicalProfiles.of(creeper);
        if (profile == null || !profile.traits().contains("ice")) return;
        // Two snowflakes at eye height, spread 0.25 horizontally and 0.15 vertically, with zero
        // speed.
        level.sendParticles(ParticleTypes.SNOWFLAKE, creeper.getX(), creeper.getEyeY(), creeper.getZ(), 2, 0.25D, 0.15D, 0.25D, 0.0D);
    }

    @Inject(method = "explodeCreeper", at = @At("HEAD"), cancellable = true)
    private void forest$spores(CallbackInfo callback) {
        Creeper creeper = (Creeper) (Object) this;
        if (creeper.level() instanceof ServerLevel level) {
            CanonicalProfiles.Definition profile = CanonicalProfiles.of(creeper);
            if (profile != null && profile.traits().contains("ice")) {
                CreativeMobContexts.owner(creeper);
                // The ring has radius 3 around the creeper; nothing here cancels, so an ice
                // creeper that is not the spore variant still explodes normally.
                BestiaryAttackGoal.ring(level, creeper.position(), 3.0D, ParticleTypes.SNOWFLAKE);
            }
        }
        // Everything below replaces the vanilla explosion, so only a spore creeper on the server
        // reaches it.
        if (VariantState.kind(creeper) != VariantKind.SPORE_CREEPER || !(creeper.level() instanceof ServerLevel level)) return;
        // Power 1 with interaction NONE hits nearby entities but breaks no blocks.
        level.explode(creeper, creeper.getX(), creeper.getY(), creeper.getZ(), 1F, Level.ExplosionInteraction.NONE);
        AreaEffectCloud cloud = new AreaEffectCloud(level, creeper.getX(), creeper.getY(), creeper.getZ());
        cloud.addTag("forest_spores_219");
        cloud.setOwner(creeper);
        // The cloud acts at once with no wait, lasts 60 ticks, has radius 2 and shows spore
        // blossom particles.
        cloud.setWaitTime(0);
        cloud.setDuration(60);
        cloud.setRadius(2F);
        cloud.setCustomParticle(ParticleTypes.SPORE_BLOSSOM_AIR);
        level.addFreshEntity(cloud);
        creeper.discard();
        // Cancelling skips the vanilla explosion, so the discard above is what removes the
        // creeper.
        callback.cancel();
    }
}
