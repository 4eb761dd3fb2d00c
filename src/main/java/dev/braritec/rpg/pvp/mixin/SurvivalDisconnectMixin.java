/*
 * Hooks the start of PlayerList.remove so the combat and wounded systems both learn that a player
 * is leaving before the server drops the player from its list.
 */
package dev.braritec.rpg.pvp.mixin;

import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.pvp.SurvivalCombat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public abstract class SurvivalDisconnectMixin {
    @Inject(method = "remove", at = @At("HEAD"))
    private void forest$combatLogout(ServerPlayer player, CallbackInfo callback) {
        // Runs at HEAD, so both handlers still see the player as listed, and combat is told before
        // the wounded state.
        SurvivalCombat.disconnect(player);
        WoundedService.disconnect(player);
    }
}
