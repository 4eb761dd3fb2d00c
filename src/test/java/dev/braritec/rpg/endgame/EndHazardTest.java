/*
 * Checks the outer-End hazards: the Obsidian Reaches wind pushes a player on its 80-tick beat,
 * the Resonant Barrens hurt only a sprinting player, and MASTERED or creative players are spared.
 */
package dev.braritec.rpg.endgame;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Builds players in chosen ecosystems and feeds them to the runtime's environment step at given
 * tick counts.
 */
class EndHazardTest {

    /**
     * Scans chunks covering blocks 1400 to 1599 on X and 3400 to 3599 on Z (chunks 87 to 99 and
     * 212 to 224) and places a new player in the first chunk of the wanted ecosystem; it throws if
     * there is none.
     */
    private static ServerPlayer playerIn(EndEcosystem ecosystem, String name) {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        for (int cx = 1400 >> 4; cx <= 1599 >> 4; cx++)
            for (int cz = 3400 >> 4; cz <= 3599 >> 4; cz++)
                if (EndRegionState.ecosystem(end, new ChunkPos(cx, cz)) == ecosystem) {
                    ServerPlayer player = new ServerPlayer(server, end, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
                    // The shift back to blocks plus 8.5 puts the player at the chunk's center, so
                    // chunk 87 gives X 1400 + 8.5 = 1408.5, at Y 120.
                    player.setPos((cx << 4) + 8.5, 120, (cz << 4) + 8.5);
                    return player;
                }
        throw new IllegalStateException("no " + ecosystem + " chunk in range");
    }

    @Test
    void windPushesAndResonanceHurtsSprinters() {
        var runtime = EndgameService.runtime();
        EndProgressionData awakened = EndProgressionData.initial().awaken();
        ServerPlayer windy = playerIn(EndEcosystem.OBSIDIAN_REACHES, "Viento1400");
        // Three sigils and master() make the player MASTERED, and at tick 80 (a wind beat) such a
        // player is not pushed.
        runtime.applyEnvironmentAt(windy, awakened.addSigil(0).addSigil(1).addSigil(2).master(), 80);
        assertEquals(Vec3.ZERO, windy.getDeltaMovement());
        windy.setGameMode(GameType.CREATIVE);
        // Creative mode also spares the player from the wind.
        runtime.applyEnvironmentAt(windy, awakened, 80);
        assertEquals(Vec3.ZERO, windy.getDeltaMovement());
        windy.setGameMode(GameType.SURVIVAL);
        runtime.applyEnvironmentAt(windy, awakened, 80);
        assertNotEquals(Vec3.ZERO, windy.getDeltaMovement());
        // A survival player at the wind beat is pushed 0.12 blocks per tick horizontally.
        assertEquals(0.12, windy.getDeltaMovement().horizontalDistance(), 1e-6);
        ServerPlayer runner = playerIn(EndEcosystem.RESONANT_BARRENS, "Corredor1400");
        float health = runner.getHealth();
        // Walking through the Resonant Barrens does no harm.
        runtime.applyEnvironmentAt(runner, awakened, 100);
        assertEquals(health, runner.getHealth());
        runner.setSprinting(true);
        runtime.applyEnvironmentAt(runner, awakened, 100);
        // Once sprinting, the same tick costs exactly 1 health.
        assertEquals(health - 1, runner.getHealth());
    }
}
