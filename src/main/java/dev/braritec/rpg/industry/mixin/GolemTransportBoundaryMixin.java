/*
 * Limits how copper golems move items between containers. Before both pickup and put-down, the
 * move is cancelled unless the fortification hooks allow automation between the golem and its
 * target and the inventory boundary accepts the container. Put-down also needs the origin recorded
 * at pickup to allow the target, and it needs the held item to be transferable. After a pickup
 * that leaves the golem holding something, the source position is stored under the golem's UUID,
 * and it is cleared after a put-down that empties the hand. Other mobs and client levels are left
 * alone.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.TransportOrigins;
import dev.braritec.rpg.permissions.EquipmentBoundary;
import dev.braritec.rpg.territory.AutomaticInventoryBoundary;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.entity.animal.golem.CopperGolem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TransportItemsBetweenContainers.class)
abstract class GolemTransportBoundaryMixin {
    /**
     * The behaviour's current container target; when it is null, both HEAD hooks cancel.
     */
    @Shadow private TransportItemsBetweenContainers.TransportItemTarget target;

    @Inject(method = "pickUpItems", at = @At("HEAD"), cancellable = true)
    private void forest$beforePickup(PathfinderMob mob, Container c, CallbackInfo ci) {
        if (!(mob instanceof CopperGolem) || !(mob.level() instanceof ServerLevel level)) return;
        if (target == null || !forest$local(level, mob, c)) ci.cancel();
    }

    @Unique private boolean forest$local(ServerLevel level, PathfinderMob mob, Container c) {
        // Until the fortification hooks are ready, hooks is null and forest$local returns false,
        // which blocks every golem transfer.
        var hooks = FortificationHooks.ready() ? FortificationHooks.get() : null;
        // Both the golem-to-target check and the loose container check go through
        // hooks.automation; the container check uses a lambda that compares the positions of its
        // two arguments.
        return hooks != null && this.target != null
            && hooks.automation(level, mob.blockPosition(), this.target.pos())
            && AutomaticInventoryBoundary.loose(mob, c,
                (a, b) -> hooks.automation(a.level(), a.position(), b.position()));
    }

    @Inject(method = "pickUpItems", at = @At("RETURN"))
    private void forest$origin(PathfinderMob mob, Container c, CallbackInfo ci) {
        // An origin is recorded only for a golem whose main hand is non-empty after pickUpItems,
        // using the target position in the current dimension.
        if (mob instanceof CopperGolem && target != null
            && mob.level() instanceof ServerLevel level && !mob.getMainHandItem().isEmpty())
            TransportOrigins.get(level)
                .remember(mob.getUUID(), GlobalPos.of(level.dimension(), target.pos()));
    }

    @Inject(method = "putDownItem", at = @At("HEAD"), cancellable = true)
    private void forest$boundary(PathfinderMob mob, Container c, CallbackInfo ci) {
        if (!(mob instanceof CopperGolem) || !(mob.level() instanceof ServerLevel level)) return;
        // Cancelled if any of these fails: a target is present, the automation and boundary checks
        // pass, the recorded origin allows this target, and the held item is transferable.
        if (target == null || !forest$local(level, mob, c)
            || !TransportOrigins.get(level)
                .allows(level, mob.getUUID(), target.pos())
            || !EquipmentBoundary.transferable(mob.getMainHandItem()))
            ci.cancel();
    }

    @Inject(method = "putDownItem", at = @At("RETURN"))
    private void forest$completed(PathfinderMob mob, Container c, CallbackInfo ci) {
        // The origin is cleared only once the hand is empty, so a partial put-down keeps it for
        // the next attempt.
        if (mob instanceof CopperGolem && mob.level() instanceof ServerLevel level
            && mob.getMainHandItem().isEmpty())
            TransportOrigins.get(level).clear(mob.getUUID());
    }
}
