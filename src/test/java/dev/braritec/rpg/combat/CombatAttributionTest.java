/*
 * Checks damage attribution to players: an arrow and a tamed wolf lead back to their online owner
 * through the owner chain, an offline owner is kept only as an id, and a hit counts as versus a
 * player only when the victim is another player.
 */
package dev.braritec.rpg.combat;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatAttributionTest {

    @Test
    void ownerChainsLeadToPlayers() {
        var server = TestServer.host().server();
        var level = server.overworld();
        ServerPlayer tester = TestServer.host().player();
        ServerPlayer offline = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ausente1400"), ClientInformation.createDefault());
        Wolf wolf = new Wolf(EntityTypes.WOLF, level);
        wolf.setPos(1510, 70, 3510);
        wolf.tame(tester);
        Arrow arrow = new Arrow(EntityTypes.ARROW, level);
        arrow.setOwner(wolf);
        assertSame(tester, CombatAttribution.player(arrow));
        assertSame(tester, CombatAttribution.player(level.damageSources().arrow(arrow, wolf)));
        Arrow stray = new Arrow(EntityTypes.ARROW, level);
        stray.setOwner(offline);
        assertNull(CombatAttribution.player(stray));
        assertEquals(offline.getUUID(), CombatAttribution.playerId(stray));
        assertTrue(CombatAttribution.versusPlayer(tester, level.damageSources().arrow(stray, offline)));
        assertFalse(CombatAttribution.versusPlayer(tester, level.damageSources().mobAttack(wolf)));
        assertFalse(CombatAttribution.versusPlayer(wolf, level.damageSources().arrow(stray, offline)));
    }
}
