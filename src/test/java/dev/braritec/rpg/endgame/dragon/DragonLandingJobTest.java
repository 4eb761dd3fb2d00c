/*
 * Checks a dragon rematch's vanilla steps as the server runs them: while the rematch shields its dragon, a player's hit on
 * one of its parts goes through EnderDragon.hurt(part), where DragonRematchMixin refuses it; once the three seals are
 * channelled with the echo compass, the landing phase flies the dragon down to its perch, where it sits, the rematch
 * exposes it, and the same hit hurts it; killed while exposed, the dragon plays its death (EnderDragon.tickDeath) still the
 * fight's dragon, so the rematch finishes.
 */
package dev.braritec.rpg.endgame.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import dev.braritec.rpg.endgame.EndDragonFights;
import dev.braritec.rpg.endgame.EndgameService;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DragonLandingJobTest {
    @Test
    void theShieldedDragonLandsOnceTheSealsAreChannelledAndThenTakesHits() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        // A second player joins (the host's "as" verb), has confirmed a character as the test player has (TestServer), and goes to the End.
        TestServer.run("as Isla1500 tick 0");
        ServerPlayer islander = server.getPlayerList().getPlayerByName("Isla1500");
        var account = AccountState.get(server).profile(AccountRuntime.identity(islander.getUUID()));
        var confirmed = account.get("confirmed");
        account.addProperty("confirmed", true);
        var overworld = islander.level();
        islander.teleport(new TeleportTransition(end, new Vec3(30.5, 61, 30.5), Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        var fight = end.getDragonFight();
        List<BlockPos> floor = List.of(new BlockPos(0, 60, 0), new BlockPos(20, 60, 0), new BlockPos(-10, 60, 17), new BlockPos(-10, 60, -17));
        var first = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 120, 0), EntitySpawnReason.NATURAL);
        first.hurtServer(end, end.damageSources().playerAttack(islander), 1000F);
        // The first dragon's death plays before the fight counts it.
        TestServer.run("tick 200");
        var dragon = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 100, 0), EntitySpawnReason.NATURAL);
        floor.forEach(pos -> end.setBlock(pos, Blocks.END_STONE.defaultBlockState(), Block.UPDATE_ALL));
        try {
            assertTrue(DragonRematch.accept(EndgameService.runtime(), islander));
            TestServer.run("tick 10");
            islander.attack(dragon.body);
            assertEquals(dragon.getMaxHealth(), dragon.getHealth());
            ItemStack compass = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:end_echo_compass")));
            islander.setItemInHand(InteractionHand.MAIN_HAND, compass);
            // Each seal is channelled standing on it with the compass in hand (its use), for 60 ticks of the rematch's clock.
            for (int attempt = 0; attempt < 12 && DragonRematch.session(end).objective == DragonRematchRules.Objective.SEALS; attempt++) {
                BlockPos seal = floor.get(1 + attempt % 3);
                islander.setPos(seal.getX() + 0.5, 61, seal.getZ() + 0.5);
                islander.setOnGround(true);
                islander.setHealth(islander.getMaxHealth());
                islander.gameMode.useItem(islander, end, compass, InteractionHand.MAIN_HAND);
                TestServer.run("tick 80");
            }
            assertEquals(DragonRematchRules.Objective.LANDING, DragonRematch.session(end).objective);
            for (int tick = 0; tick < 40 && DragonRematch.session(end).objective == DragonRematchRules.Objective.LANDING; tick++) TestServer.run("tick 10");
            assertTrue(dragon.getPhaseManager().getCurrentPhase().isSitting());
            assertEquals(DragonRematchRules.Objective.EXPOSED, DragonRematch.session(end).objective);
            islander.attack(dragon.body);
            assertTrue(dragon.getHealth() < dragon.getMaxHealth());
            // Killed while exposed (a sharpened sword's full hits on its head), its death goes on in the fight, so the rematch finishes.
            ItemStack sword = new ItemStack(Items.NETHERITE_SWORD);
            sword.enchant(server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS), 5);
            islander.setItemInHand(InteractionHand.MAIN_HAND, sword);
            StringBuilder out = new StringBuilder(TestServer.run("tick 13"));
            for (int hit = 0; hit < 20 && dragon.isAlive(); hit++) {
                islander.attack(dragon.head);
                out.append(TestServer.run("tick 13"));
            }
            out.append(TestServer.run("tick 20")).append(TestServer.run("as Isla1500 tick 0"));
            assertTrue(out.indexOf("Isla1500 chat: dragon_rematch.braritec_rpg.finished") >= 0, out.toString());
            assertTrue(DragonRematch.session(end) == null);
        } finally {
            DragonRematch.clear(server);
            islander.teleport(new TeleportTransition(overworld, new Vec3(0.5, 97, 0.5), Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
            islander.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            account.add("confirmed", confirmed);
            floor.forEach(pos -> end.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
            first.discard();
            dragon.discard();
            EndDragonFights.forgetKill(fight);
        }
    }
}
