/*
 * Player interactions with entities and player attacks on them are cancelled on the server when
 * land rules forbid them, and a permission message naming entities is sent. Interaction goes
 * through forest$denied, which applies raid and storage rules to non-players and then city, sky
 * island or adventure game rules, depending on where the player is. Attacks use a separate inline
 * rule instead.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.official.OfficialLobbyLayout;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.permissions.PermissionFeedback;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class CityEntityAccessMixin {
    /**
     * Returns false for any player that is not a ServerPlayer, so calls that are not server-side
     * are never blocked here.
     */
    private boolean forest$denied(Entity entity) {
        if ((Object) this instanceof ServerPlayer player) {
            if (!(entity instanceof Player) && (CityRaidRules.denied(player, entity.blockPosition())
                    || !BaseAccess.storage(player.level(), entity.blockPosition(), player.getUUID())))
                return true;
            // In a city this check decides on its own, and the sky island and game checks are
            // never reached. Entities inside the official lobby bounds are usable; elsewhere only
            // entities on the player's own plot are.
            if (CityProtection.city(player.level()))
                return !OfficialLobbyLayout.insideBounds(entity.blockPosition())
                        && !CityProtection.owns(player, entity.blockPosition());
            if (SkyIslands.active(player)) return !SkyIslands.allowed(player, entity.blockPosition());
            // Outside cities and sky islands the result depends only on AdventureGames.borrowed,
            // not on where the entity is.
            return AdventureGames.borrowed(player);
        }
        return false;
    }
    @Inject(method = "interactOn", at = @At("HEAD"), cancellable = true)
    private void forest$use(Entity entity, InteractionHand hand, Vec3 hit, CallbackInfoReturnable<InteractionResult> ci) {
        if (forest$denied(entity)) {
            // The cast holds because forest$denied returns true only for a ServerPlayer.
            PermissionFeedback.denied((ServerPlayer) (Object) this, entity.blockPosition(), "entidades");
            ci.setReturnValue(InteractionResult.FAIL);
        }
    }
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void forest$attack(Entity entity, CallbackInfo ci) {
        // Unlike interaction, attacks get no lobby exception, attacks on players are always
        // refused in a city, and storage access is not checked.
        if ((Object) this instanceof ServerPlayer player
                && ((CityProtection.city(player.level()) && (entity instanceof Player || !CityProtection.owns(player, entity.blockPosition())))
                || (!(entity instanceof Player) && CityRaidRules.denied(player, entity.blockPosition())))) {
            PermissionFeedback.denied(player, entity.blockPosition(), "entidades");
            ci.cancel();
        }
    }
}
