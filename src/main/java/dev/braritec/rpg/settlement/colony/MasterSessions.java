/*
 * Decides whether a player may quote, confirm, collect or cancel a master commission, and every
 * such entry point calls it first. It returns true only for a living, non-creative, non-spectator
 * player who is not using an item, gliding or riding, is not held by any of the listed game
 * systems, and has an empty cursor in both the inventory and the open container menu.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.tutorial.TutorialService;

import net.minecraft.server.level.ServerPlayer;

/** Shared guard checking that a player is free to deal with a master. */
final class MasterSessions {
    /**
     * A null player returns false before any other check, so callers may pass a missing player
     * safely.
     */
    static boolean active(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isCreative() && !player.isSpectator()
                && !player.isUsingItem() && !player.isFallFlying() && !player.isPassenger()
                && !AccountRuntime.blocked(player) && !TutorialService.borrowed(player)
                && !ClassArena.activityLocked(player) && !AdventureGames.borrowed(player)
                && !SurvivalCombat.active(player) && !WoundedService.down(player)
                && !WoundedService.rescuing(player) && !AstralRuntime.active(player)
                && !MorphRuntime.active(player) && player.inventoryMenu.getCarried().isEmpty()
                && player.containerMenu.getCarried().isEmpty();
    }

    private MasterSessions() {}
}
