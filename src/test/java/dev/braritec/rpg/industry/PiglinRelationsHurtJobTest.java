/*
 * Checks the embargo PiglinRelationsHurtMixin sets after LivingEntity.hurtServer lands a player's hit on
 * a piglin: in the Nether the embargo runs one window from now, and a hit in another dimension changes
 * nothing.
 */
package dev.braritec.rpg.industry;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.piglin.PiglinRelations;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PiglinRelationsHurtJobTest {

    /** A new player in the level hits a new piglin there, as a melee attack does. */
    private static ServerPlayer hitPiglin(ServerLevel level, String name) {
        var server = TestServer.host().server();
        var player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        Piglin piglin = new Piglin(EntityTypes.PIGLIN, level);
        assertTrue(piglin.hurtServer(level, player.damageSources().playerAttack(player), 2.0F));
        return player;
    }

    @Test
    void hurtingPiglinsInTheNetherStartsEmbargo() {
        var server = TestServer.host().server();
        ServerPlayer walker = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Paseante2400"), ClientInformation.createDefault());
        long untouched = PiglinRelations.record(walker).embargo();
        ServerPlayer overworld = hitPiglin(server.overworld(), "Paseante2401");
        assertEquals(untouched, PiglinRelations.record(overworld).embargo());
        ServerPlayer nether = hitPiglin(server.getLevel(Level.NETHER), "Cazador2400");
        assertEquals(PiglinRelations.now(nether) + PiglinRelations.WINDOW, PiglinRelations.record(nether).embargo());
    }
}
