/*
 * Checks who may vote for a dragon rematch: only survival players on the End island (within 160
 * blocks of the centre) qualify, and then only after a first dragon kill; a refused vote starts no
 * session and tells the player why. A player who walks through an end portal to the End and kills
 * the fight's dragon there (the server host's verbs) records the first kill once its 200-tick death
 * has played, after which the vote asks for a new dragon and a fresh one may be voted against. A rematch agreed on a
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
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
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

    /*
     * From the server host, as a player would: through an end portal to the End's platform, where the vote asks for a first
     * kill; the fight's dragon summoned there and killed with a sword's hits, the vote asks for a new dragon, and with a fresh
     * one it goes on to the arena's ground (none here). The End's own portal takes the player back to the overworld.
     */
    @Test
    void aPlayerThroughTheEndPortalKillsTheFightsDragonAndMayVote() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        var player = TestServer.host().player();
        var fight = end.getDragonFight();
        var world = EndWorldState.get(server);
        server.getDataStorage().set(EndWorldState.TYPE, new EndWorldState());
        IndustryAdmission.at(2440, 4190, () -> {
            try {
                TestServer.run("place minecraft:end_portal ~1 ~ ~");
                TestServer.run("move ~1 ~ ~");
                TestServer.run("tick 1");
                assertEquals(Level.END, player.level().dimension());
                assertTrue(vote().contains("actionbar: dragon_rematch.braritec_rpg.first_dragon"));
                // The dragon (200 health) faces south, its head 6.5 blocks ahead of its body: beside the player, where a sword's
                // full hits take 9 each.
                TestServer.run("summon minecraft:ender_dragon ~ ~ ~-5");
                var dragon = end.getEntity(fight.dragonUUID());
                TestServer.run("hold minecraft:netherite_sword");
                for (int hit = 0; hit < 30 && dragon.isAlive(); hit++) {
                    TestServer.run("attack ~ ~1 ~1");
                    TestServer.run("tick 13");
                }
                // Its death plays for 200 ticks; then the fight hears of the kill.
                assertFalse(fight.hasPreviouslyKilledDragon());
                TestServer.run("tick 200");
                assertTrue(fight.hasPreviouslyKilledDragon());
                assertTrue(vote().contains("actionbar: dragon_rematch.braritec_rpg.summon"));
                TestServer.run("summon minecraft:ender_dragon ~ ~ ~5");
                String fresh = vote();
                assertTrue(fresh.contains("actionbar: dragon_rematch.braritec_rpg.protected_ground"), fresh);
            } finally {
                end.getDragons().forEach(dragon -> dragon.discard());
                TestServer.run("place minecraft:end_portal ~1 ~ ~");
                TestServer.run("move ~1 ~ ~");
                TestServer.run("tick 1");
                // The End's platform (obsidian under the spawn point) and its portal go.
                for (BlockPos pos : BlockPos.betweenClosed(-2, -2, -2, 2, -1, 2))
                    end.setBlock(ServerLevel.END_SPAWN_POINT.offset(pos), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                server.overworld().setBlock(new BlockPos(2441, 70, 4190), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                EndDragonFights.forgetKill(fight);
                server.getDataStorage().set(EndWorldState.TYPE, world);
            }
            assertEquals(Level.OVERWORLD, player.level().dimension());
        });
    }

    /** The player votes as a player does: the echo compass used in the End opens the rematch menu, whose accept button it clicks. */
    private static String vote() {
        TestServer.run("hold braritec_rpg:end_echo_compass");
        TestServer.run("use");
        return TestServer.run("click 22");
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
        // The first dragon's death plays for 200 ticks, watched from the End, before the fight counts it.
        var player = TestServer.host().player();
        var overworld = player.level();
        Vec3 before = player.position();
        player.teleport(new TeleportTransition(end, new Vec3(30.5, 61, 30.5), Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        var first = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 120, 0), EntitySpawnReason.NATURAL);
        first.hurtServer(end, end.damageSources().playerAttack(islander), 1000F);
        TestServer.run("tick 200");
        player.teleport(new TeleportTransition(overworld, before, Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        var second = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 120, 0), EntitySpawnReason.NATURAL);
        floor.forEach(pos -> end.setBlock(pos, Blocks.END_STONE.defaultBlockState(), Block.UPDATE_ALL));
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
            floor.forEach(pos -> end.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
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
        // The player is in the End, where the dragon's death plays for 200 ticks before the fight counts the kill.
        var player = TestServer.host().player();
        var overworld = player.level();
        Vec3 before = player.position();
        player.teleport(new TeleportTransition(end, new Vec3(30.5, 61, 30.5), Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        var dragon = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 90, 0), EntitySpawnReason.NATURAL);
        try {
            dragon.hurtServer(end, end.damageSources().generic(), 1000F);
            TestServer.run("tick 200");
            end.save(null, true, false);
            var restarted = new ServerLevel(server, Runnable::run, null, end.getLevelData(), Level.END, null, false, 0L, List.of(), true);
            ServerPlayer islander = new ServerPlayer(server, restarted, new GameProfile(UUID.randomUUID(), "Isleña1440"), ClientInformation.createDefault());
            islander.setPos(50, 70, 50);
            assertEquals("dragon_rematch.braritec_rpg.summon", reason(islander));
        } finally {
            player.teleport(new TeleportTransition(overworld, before, Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
            dragon.discard();
            EndDragonFights.forgetKill(end.getDragonFight());
            end.save(null, true, false);
            server.getDataStorage().set(EndWorldState.TYPE, world);
        }
    }
}
