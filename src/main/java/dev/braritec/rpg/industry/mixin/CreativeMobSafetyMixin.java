/*
 * Adds safety rules to every Mob. Each server AI step first expires context and summon leases,
 * then freezes mobs whose context owner is no longer valid. Mobs that CreativeMobContexts.test
 * flags refuse interaction from players who are not in creative mode. Owned mobs are blocked from
 * targeting dungeon, regional, end-challenge and boss mobs. All three hooks read the same
 * CreativeMobContexts state, so expiry in the AI step changes what the other two hooks see.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.creature.bestiary.CanonicalSummons;
import dev.braritec.rpg.endgame.ecos.EcosCreature;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.industry.dungeon.DungeonMobLease;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.forging.MobEggCatalog;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
abstract class CreativeMobSafetyMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void forest$leaseExpiry(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        CreativeMobContexts.expire(mob);
        // The removed check comes after both expire calls, so if either call removed the mob, its
        // AI step is skipped.
        CanonicalSummons.expire(mob);
        if (mob.isRemoved()) ci.cancel();
        else if (CreativeMobContexts.owned(mob)
                && !CreativeMobContexts.validOwner(mob)) {
            // The mob is frozen for this tick: riders are dropped, the target and path are
            // cleared, and the vanilla AI step is skipped. This repeats every tick until
            // validOwner passes again.
            mob.ejectPassengers();
            mob.setTarget(null);
            mob.getNavigation().stop();
            ci.cancel();
        }
    }

    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void forest$testInteraction(Player player, InteractionHand hand,
            Vec3 at, CallbackInfoReturnable<InteractionResult> ci) {
        if (CreativeMobContexts.test((Mob) (Object) this)
                && !player.isCreative()) {
            // The overlay message is sent only on the server, but FAIL is returned on both sides
            // so client and server agree that the interaction was refused.
            if (!player.level().isClientSide()) {
                player.sendOverlayMessage(MobEggCatalog.text("mode"));
            }
            ci.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void forest$noTestCampaign(LivingEntity target, CallbackInfo ci) {
        // This applies only when the new target is a Mob, so players and null targets, such as the
        // setTarget(null) in the AI hook, always pass through. Cancelling at HEAD leaves the
        // previous target in place.
        if (CreativeMobContexts.owned((Mob) (Object) this)
                && target instanceof Mob mob
                && (DungeonMobLease.managed(mob)
                || EnemyRuntime.regional(mob) != null
                || mob.entityTags().contains("forest_end_challenge")
                || mob instanceof EcosCreature e && e.species.boss)) ci.cancel();
    }
}
