/*
 * Applies ship rules to every Entity through injections keyed on ShipService.root,
 * ShipSurface.helper and the forest_player_ship and forest_ship_visual tags. Roots, visuals and
 * helpers never use portals. Player ships, visuals and helpers are never saved, and server-side
 * visuals without a root vehicle are discarded each tick. Roots decide who may board and where
 * riders sit, and every removal is reported to ShipProjection and then ShipSurface.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipProjection;
import dev.braritec.rpg.industry.naval.ShipRules;
import dev.braritec.rpg.industry.naval.ShipService;
import dev.braritec.rpg.industry.naval.ShipSurface;

import java.util.List;

import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Portal, saving, passenger and cleanup rules for ship roots, visuals and helpers. */
@Mixin(Entity.class)
abstract class ShipEntityMixin {
    @Inject(method = "canUsePortal", at = @At("HEAD"), cancellable = true)
    private void forest$noProjectionPortal(boolean passengers, CallbackInfoReturnable<Boolean> ci) {
        Entity e = (Entity) (Object) this;
        if (ShipService.root(e) || e.entityTags().contains("forest_ship_visual") || ShipSurface.helper(e))
            ci.setReturnValue(false);
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void forest$retireHullProjection(Entity.RemovalReason reason, CallbackInfo ci) {
        Entity e = (Entity) (Object) this;
        // Both services hear about every removed entity, ship-related or not, before vanilla
        // removal runs.
        ShipProjection.removed(e);
        ShipSurface.removed(e);
    }

    /**
     * One handler covers three boolean methods; returning false keeps player ships, visuals and
     * helpers out of saved data.
     */
    @Inject(method = {"shouldBeSaved", "save", "saveAsPassenger"}, at = @At("HEAD"), cancellable = true)
    private void forest$notASecondInventory(CallbackInfoReturnable<Boolean> ci) {
        Entity e = (Entity) (Object) this;
        if (e.entityTags().contains("forest_player_ship") || e.entityTags().contains("forest_ship_visual") ||
            ShipSurface.helper(e))
            ci.setReturnValue(false);
    }

    /** Ship roots accept their visual displays and as many players as there are seats. */
    @Inject(method = "canAddPassenger", at = @At("HEAD"), cancellable = true)
    private void forest$crew(Entity passenger, CallbackInfoReturnable<Boolean> ci) {
        Entity root = (Entity) (Object) this;
        // Precedence groups this as a tagged visual Display, or a Player while riding players are
        // fewer than seats; any other passenger is refused. With two seats and one player aboard,
        // a second player is accepted and a third is not.
        if (ShipService.root(root)) ci.setReturnValue(passenger instanceof Display && passenger.entityTags().contains("forest_ship_visual") ||
            passenger instanceof Player && ShipService.rootPlayers(root).size() < ShipService.seats(root).size());
    }

    /** Displays follow the root; players sit at their rotated seat offsets. */
    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V",
            at = @At("HEAD"), cancellable = true)
    private void forest$seat(Entity passenger, Entity.MoveFunction move, CallbackInfo ci) {
        Entity root = (Entity) (Object) this;
        if (!ShipService.root(root)) return;
        if (passenger instanceof Display) {
            move.accept(passenger, root.getX(), root.getY(), root.getZ());
            passenger.setYRot(root.getYRot());
        } else {
            // The seat is picked by the rider's position in rootPlayers, so seat order follows
            // that list.
            int index = ShipService.rootPlayers(root).indexOf(passenger);
            List<Vec3> seats = ShipService.seats(root);
            // A rider without a seat index falls back to vanilla positioning.
            if (index < 0 || index >= seats.size()) return;
            // The seat offset is rotated by the root's yaw, then added to the root's position.
            Vec3 v = ShipRules.rotate(seats.get(index), root.getYRot());
            move.accept(passenger, root.getX() + v.x, root.getY() + v.y, root.getZ() + v.z);
        }
        ci.cancel();
    }

    /** Server-side ship visuals that no longer ride a ship root are discarded. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$orphan(CallbackInfo ci) {
        Entity e = (Entity) (Object) this;
        // Client-side entities are never discarded here; only server copies are.
        if (!e.level().isClientSide() && e.entityTags().contains("forest_ship_visual") && !ShipService.root(e.getVehicle())) e.discard();
    }
}
