/*
 * Runs each tick for a player and returns true when it has handled them, false when other systems
 * should. In the city it sets game mode and invulnerability from plot rights, and it catches
 * players who drop below y 10.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.official.OfficialLobbyLayout;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class CityRuntime {

    public static boolean tickPlayer(ServerPlayer p) {
        // Isolated players count as handled and are left unchanged.
        if (PrisonService.isolated(p)) return true;
        if (!CityProtection.city(p.level()) || TutorialService.welcome(p) || AdventureGames.borrowed(p))
            return false;
        if (OfficialLobbyLayout.insideBounds(p.getX(), p.getY(), p.getZ()))
            return false;
        // On a plot the player owns or helps build on, they get survival and can be hurt;
        // elsewhere they get adventure and are invulnerable.
        boolean owned = CityProtection.builderArea(p, p.blockPosition());
        p.setGameMode(owned ? GameType.SURVIVAL : GameType.ADVENTURE);
        p.setPermanentlyInvulnerable(!owned);
        if (p.getY() < 10) {
            CityLedger ledger = CityLedger.get(p.level().getServer());
            // A resident whose world is ready returns to their plot centre; anyone else goes to
            // the fixed point 0, 65, -18.
            BlockPos c = ledger.resident(p.getUUID()) && CityWorld.ready(p.level().getServer(), p.getUUID())
                    ? CityWorld.center(ledger.plot(p.getUUID())) : new BlockPos(0, 65, -18);
            p.teleportTo(p.level(), c.getX() + 0.5, 65, c.getZ() + 0.5, Set.of(), 0, 0, false);
            // Clearing fall distance keeps the drop before the teleport from hurting on landing.
            p.resetFallDistance();
        }
        return true;
    }

    private CityRuntime() {}
}
