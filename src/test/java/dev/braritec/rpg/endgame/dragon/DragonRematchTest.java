/*
 * Checks who may vote for a dragon rematch: only survival players on the End island (within 160
 * blocks of the centre) qualify, and then only after a first dragon kill; a refused vote starts no
 * session and tells the player why. Killing the fight's dragon records the first kill, after which
 * the vote asks for a new dragon and a fresh one may be voted against. A rematch agreed on a
 * standable arena hovers the dragon above the arena's centre (EnderDragon.aiStep through
 * DragonRematch.hover). The kill is saved with the End, so the End made again at the next start
 * still asks for a new dragon.
 */
package dev.braritec.rpg.endgame.dragon;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.endgame.EndDragonFights;
import dev.braritec.rpg.endgame.EndWorldState;
import dev.braritec.rpg.endgame.EndgameService;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DragonRematchTest {

    private static String reason(ServerPlayer player) {
        return DragonRematch.availabilityComponent(player).getString();
    }

    @Test
    void onlyLocalSurvivalPlayersAfterAFirstKillMayVote() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        assertFalse(DragonRematch.accept(EndgameService.runtime(), TestServer.host().player()));
        assertTrue(TestServer.run("tick 0").contains("dragon_rematch.braritec_rpg.requires_survival"));
        ServerPlayer islander = new ServerPlayer(server, end, new GameProfile(UUID.randomUUID(), "Isleña1400"), ClientInformation.createDefault());
        islander.setPos(100, 70, 100);
        assertTrue(DragonRematch.local(islander));
        assertEquals("dragon_rematch.braritec_rpg.first_dragon", reason(islander));
        islander.setGameMode(GameType.CREATIVE);
        assertEquals("dragon_rematch.braritec_rpg.requires_survival", reason(islander));
        islander.setGameMode(GameType.SURVIVAL);
        islander.setPos(120, 70, 120);
        assertFalse(DragonRematch.local(islander));
        assertEquals("dragon_rematch.braritec_rpg.requires_survival", reason(islander));
        assertFalse(DragonRematch.accept(EndgameService.runtime(), islander));
        assertNull(DragonRematch.session(end));
    }

    /* First dragon killed by the islander: "summon"; a new dragon at full health: the vote is open. */
    @Test
    void killingTheFightsDragonOpensTheRematchVote() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        ServerPlayer islander = new ServerPlayer(server, end, new GameProfile(UUID.randomUUID(), "Isleña1420"), ClientInformation.createDefault());
        islander.setPos(50, 70, 50);
        var fight = end.getDragonFight();
        var first = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 90, 0), EntitySpawnReason.NATURAL);
        var second = first;
        try {
            assertEquals("dragon_rematch.braritec_rpg.first_dragon", reason(islander));
            first.hurtServer(end, end.damageSources().playerAttack(islander), 1000F);
            assertTrue(end.getDragonFight().hasPreviouslyKilledDragon());
            assertEquals("dragon_rematch.braritec_rpg.summon", reason(islander));
            second = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 90, 0), EntitySpawnReason.NATURAL);
            assertEquals("", reason(islander));
        } finally {
            first.discard();
            second.discard();
            EndDragonFights.forgetKill(fight);
        }
    }

    /* A rematch voted on a standable arena (End stone under the centre and the three seals) hovers its dragon above the centre. */
    @Test
    void aRematchHoversTheDragonAboveTheArena() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        ServerPlayer islander = new ServerPlayer(server, end, new GameProfile(UUID.randomUUID(), "Isleña1440"), ClientInformation.createDefault());
        islander.setPos(30, 70, 30);
        var fight = end.getDragonFight();
        List<BlockPos> floor = List.of(new BlockPos(0, 60, 0), new BlockPos(20, 60, 0), new BlockPos(-10, 60, 17), new BlockPos(-10, 60, -17));
        var first = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 120, 0), EntitySpawnReason.NATURAL);
        first.hurtServer(end, end.damageSources().playerAttack(islander), 1000F);
        var second = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 120, 0), EntitySpawnReason.NATURAL);
        floor.forEach(pos -> end.setBlock(pos, Blocks.END_STONE.defaultBlockState(), 3));
        // The islander stands in the End, so the arena's chunks are loaded around them.
        end.addFreshEntity(islander);
        try {
            assertTrue(DragonRematch.accept(EndgameService.runtime(), islander));
            second.aiStep();
            Vec3 toHover = new Vec3(0.5, 61.5 + 30, 0.5).subtract(second.position()).normalize().scale(0.6);
            assertEquals(0, toHover.distanceTo(second.getDeltaMovement()), 1e-6, String.valueOf(second.getDeltaMovement()));
        } finally {
            DragonRematch.clear(server);
            islander.discard();
            floor.forEach(pos -> end.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
            first.discard();
            second.discard();
            EndDragonFights.forgetKill(fight);
        }
    }

    /* The fight's dragon killed and the End saved, as the server saves it when it stops: the End made at the next start (as the server's createLevels makes it) asks for a new dragon. */
    @Test
    void aRestartKeepsTheFirstDragonKill() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        var world = EndWorldState.get(server);
        server.getDataStorage().set(EndWorldState.TYPE, new EndWorldState());
        var dragon = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 90, 0), EntitySpawnReason.NATURAL);
        try {
            dragon.hurtServer(end, end.damageSources().generic(), 1000F);
            end.save(null, true, false);
            var restarted = new ServerLevel(server, Runnable::run, null, end.getLevelData(), Level.END, null, false, 0L, List.of(), true);
            ServerPlayer islander = new ServerPlayer(server, restarted, new GameProfile(UUID.randomUUID(), "Isleña1440"), ClientInformation.createDefault());
            islander.setPos(50, 70, 50);
            assertEquals("dragon_rematch.braritec_rpg.summon", reason(islander));
        } finally {
            dragon.discard();
            EndDragonFights.forgetKill(end.getDragonFight());
            end.save(null, true, false);
            server.getDataStorage().set(EndWorldState.TYPE, world);
        }
    }
}
